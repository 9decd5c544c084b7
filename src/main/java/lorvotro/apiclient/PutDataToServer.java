/*
 * Sends a JSON object as an authenticated PUT body on a background thread and reports the outcome
 * to a subclass on the UI thread. The progress dialog is always shown before the request and
 * always dismissed after the handler runs; there is no flag to suppress it. doInBackground keeps
 * the 200 body or the error body. onPostExecute stores the body and calls one handler chosen by
 * status code.
 */
package lorvotro.apiclient;

import android.os.AsyncTask;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.IoUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PutDataToServer extends AsyncTask<Void, Void, String> {
    LorvotroBaseActivity baseActivity;
    String urlStr;
    JSONObject data;
    int responseCode;
    String result;
    /**
     * Set only from the error stream of a non-200 reply; non-IO exceptions leave it unset.
     */
    protected String error;

    boolean isApiError = false;
    final String TAG = "PutDataToServer";


    public PutDataToServer(String url, JSONObject data, LorvotroBaseActivity baseActivity) {
        urlStr = url;
        this.data = data;
        this.baseActivity = baseActivity;
    }

    protected void onPreExecute() {
        showProgress();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Shadows the field, which onPostExecute fills from the returned value.
        String result = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("x-auth-token", AuthTokenSingleton.getInstance().getToken());
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(data.toString().getBytes());
            os.close();
            conn.connect();

            // A 200 reads the body. Any other status reads the error stream and sets isApiError,
            // so onError runs unless the code is 401 or 503.
            responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                result = IoUtil.readStream(conn.getInputStream());
            } else {
                error = IoUtil.readStream(conn.getErrorStream());
                isApiError = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Connection or stream failures are reported as 503 and reach the server-unavailable
            // alert.
            responseCode = 503;
        } catch (Exception e) {
            e.printStackTrace();
            isApiError = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Exceptions thrown by onSuccess or onError are only printed; the subclass gets no second
        // callback.
        try {
            this.result = result;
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
            // Reached also when a handler throws.
            dismissProgress();
        }
    }

    protected void showProgress() {
        baseActivity.showProgressDialog();
    }

    protected void dismissProgress() {
        baseActivity.dismissProgressDialog();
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
