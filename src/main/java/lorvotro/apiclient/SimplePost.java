/*
 * Posts a JSON object with the auth token on a background thread without touching any activity or
 * dialog. Every outcome goes to the subclass's onSuccess or onError on the UI thread. Failures
 * that the other senders turn into alerts go to onError here, with a message placed in the public
 * error field.
 */
package lorvotro.apiclient;

import android.os.AsyncTask;

import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.IoUtil;
import lorvotro.util.NotificationUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimplePost extends AsyncTask<Void, Void, String> {
    String urlStr;
    JSONObject obj;
    int responseCode;
    String result;
    /**
     * Public so the onError handler or a caller can read the reason: the server's error body, an
     * exception message, the unavailable text, or TOKEN_EXPIRED.
     */
    public String error;

    boolean isApiError = false;

    /**
     * Placed into error on a 401, so onError can recognise an expired session by comparing against
     * this constant.
     */
    public final String TOKEN_EXPIRED = "Auth token expired";
    final String TAG = "SimplePost";


    public SimplePost(String url, JSONObject obj) {
        this.urlStr = url;
        this.obj = obj;
    }

    protected void onPreExecute() {
        NotificationUtil.printConsoleLog(TAG, "URL", urlStr);
        NotificationUtil.printConsoleLog(TAG, "JSON", obj.toString());
    }

    @Override
    protected String doInBackground(Void... params) {
        // Assigns the result field directly rather than a local, so the body is available to
        // getRawResponse and the JSON helpers once onPostExecute runs.
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("x-auth-token", AuthTokenSingleton.getInstance().getToken());
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(obj.toString().getBytes());
            os.close();
            conn.connect();

            responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                result = IoUtil.readStream(conn.getInputStream());
                NotificationUtil.printConsoleLog(TAG, "Response", result);
            } else {
                error = IoUtil.readStream(conn.getErrorStream());
                isApiError = true;
                NotificationUtil.printConsoleLog(TAG, "Error", error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Becomes 503, which onPostExecute reports to onError with the unavailable message;
            // the exception text is not kept.
            responseCode = 503;
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
            isApiError = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            // The parameter s is unused; the handlers read result and error from the fields. A 401
            // sets error to TOKEN_EXPIRED before onError, replacing the body read from the error
            // stream.
            if (responseCode == 200) {
                onSuccess();
            } else if (responseCode == 503) {
                error = "api server may be unavailable.";
                onError();
            } else if (responseCode == 401) {
                error = TOKEN_EXPIRED;
                onError();
            } else if (isApiError) {
                onError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getRawResponse() {
        return result;
    }

    protected JSONArray getAsJsonArray() throws JSONException {
        return new JSONArray(result);
    }

    protected JSONObject getAsJsonObj() throws JSONException {
        return new JSONObject(result);
    }

    protected abstract void onSuccess() throws Exception;

    protected abstract void onError() throws Exception;

}
