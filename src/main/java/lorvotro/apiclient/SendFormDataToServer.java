/*
 * Posts string key-value pairs with the auth token header on a background thread and passes the
 * reply to a subclass on the UI thread. onPreExecute can show the progress dialog and logs the URL
 * and parameters. doInBackground turns the map into text with IoUtil.getPostDataString, writes it
 * as UTF-8, and keeps the 200 body or the error body. onPostExecute stores the body and calls one
 * handler chosen by status code. Subclasses read the outcome through the JSON helpers,
 * getRawResponse or getErrorObj.
 */
package lorvotro.apiclient;

import android.os.AsyncTask;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.IoUtil;
import lorvotro.util.NotificationUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SendFormDataToServer extends AsyncTask<Void, Void, String> {
    LorvotroBaseActivity baseActivity;
    String urlStr;
    int responseCode;
    String result;
    protected String error;
    /**
     * Must be non-null, because onPreExecute logs params.toString() before any request is made.
     */
    HashMap<String, String> params;

    boolean isApiError = false;

    public boolean shouldShowProgress = true;

    final String TAG = "SendFormDataToServer";


    public SendFormDataToServer(String url, HashMap<String, String> params, LorvotroBaseActivity baseActivity) {
        this.urlStr = url;
        this.baseActivity = baseActivity;
        this.params = params;
    }

    protected void onPreExecute() {
        if (shouldShowProgress)
            showProgress();
        NotificationUtil.printConsoleLog(TAG, "URL", urlStr);
        NotificationUtil.printConsoleLog(TAG, "JSON", params.toString());
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // No Content-Type is set here, unlike the JSON senders; the body is whatever text
            // getPostDataString builds from params.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.addRequestProperty("x-auth-token", AuthTokenSingleton.getInstance().getToken());
            conn.connect();
            OutputStream os = conn.getOutputStream();
            // Wraps the stream so the parameter text is encoded as UTF-8. Flushing and then
            // closing the writer pushes the bytes out before the status is read.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(IoUtil.getPostDataString(params));
            writer.flush();
            writer.close();
            os.close();
            // A 200 reads the normal stream; any other status reads the error stream and keeps
            // that text in error.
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
            // I/O failures are mapped to 503, which onPostExecute shows as the server-unavailable
            // alert.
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
            // Closing the dialog first means it is gone even if a handler below throws.
            dismissProgress();
            this.result = result;
            // For example, a 422 reply sets isApiError and reaches onError with error holding the
            // server's body, while a 401 goes to the session-expired alert instead.
            if (responseCode == 200) {
                onSuccess();
            } else if (responseCode == 503) {
                baseActivity.showApiCallErrorAlert("api server may be unavailable.");
            } else if (responseCode == 401) {
                baseActivity.showSessionExpiredAlert();
            } else if (isApiError) {
                onError();
            }
            if (shouldShowProgress)
                dismissProgress();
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

    protected JSONObject getErrorObj() throws JSONException {
        return new JSONObject(error);
    }

    protected abstract void onSuccess() throws Exception;

    protected abstract void onError() throws Exception;

}
