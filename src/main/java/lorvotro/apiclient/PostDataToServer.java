/*
 * Sends a JSON object as an authenticated POST body on a background thread and passes the reply to
 * a subclass on the UI thread. onPreExecute shows the progress dialog when shouldShowProgress is
 * set and logs the request. doInBackground writes the payload and keeps either the 200 body or the
 * error body. onPostExecute stores the body, calls one handler chosen by status code, then closes
 * the dialog. Subclasses read the outcome through getAsJsonObj, getAsJsonArray, getRawResponse or
 * getErrorObj.
 */
package lorvotro.apiclient;

import android.os.AsyncTask;
import android.util.Log;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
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

public abstract class PostDataToServer extends AsyncTask<Void, Void, String> {
    LorvotroBaseActivity baseActivity;
    String urlStr;
    /**
     * Must be non-null, since onPreExecute and doInBackground both call toString on it.
     */
    JSONObject data;
    int responseCode;
    String result;
    /**
     * Holds the server's error body for non-200 replies, or the exception message for non-IO
     * failures; getErrorObj parses it as JSON.
     */
    protected String error;

    boolean isApiError = false;

    public boolean shouldShowProgress = true;

    final String TAG = "PostDataToServer";


    public PostDataToServer(String url, JSONObject data, LorvotroBaseActivity baseActivity) {
        this.urlStr = url;
        this.data = data;
        this.baseActivity = baseActivity;

        Log.e("Request", "Url : " + url + " Data : " + data);
    }

    protected void onPreExecute() {
        if (shouldShowProgress)
            showProgress();
        NotificationUtil.printConsoleLog(TAG, "URL", urlStr);
        NotificationUtil.printConsoleLog(TAG, "JSON", data.toString());
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Enables a request body; without it HttpURLConnection refuses to hand out the output
            // stream.
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("x-auth-token", AuthTokenSingleton.getInstance().getToken());
            conn.connect();

            OutputStream os = conn.getOutputStream();
            // Sends the JSON text as the raw body, matching the Content-Type set above.
            os.write(data.toString().getBytes());
            os.close();
            conn.connect();

            // Error replies must be read from the error stream rather than the input stream, so
            // the branch below picks the stream by this code.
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
            // I/O failures become 503, so onPostExecute shows the unavailable alert; error stays
            // unset on this path.
            responseCode = 503;
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
            isApiError = true;
        }

        return result;
    }

    protected void showProgress() {
        baseActivity.showProgressDialog();
    }

    protected void dismissProgress() {
        baseActivity.dismissProgressDialog();
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            this.result = result;
            Log.e("DealrApp", "Output : " + result);
            // A 401 also carries isApiError, but the earlier 401 branch wins. So onError sees only
            // other non-200 codes, such as 400 or 404, or a non-IO exception with the code still
            // at 0.
            if (responseCode == 200) {
                onSuccess();
            } else if (responseCode == 503) {
                baseActivity.showApiCallErrorAlert("api server may be unavailable.");
            } else if (responseCode == 401) {
                baseActivity.showSessionExpiredAlert();
            } else if (isApiError) {
                onError();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Reached also when a handler throws. It pairs with the dialog shown in onPreExecute.
            if (shouldShowProgress)
                dismissProgress();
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

    protected JSONObject getErrorObj() throws JSONException {
        return new JSONObject(error);
    }

    protected abstract void onSuccess() throws Exception;

    protected abstract void onError() throws Exception;

}
