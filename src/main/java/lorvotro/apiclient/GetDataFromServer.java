/*
 * Runs an authenticated HTTP GET on a background thread and hands the outcome to a subclass on the
 * UI thread. onPreExecute can show the activity's progress dialog. doInBackground records the
 * status code and, for a 200, the body. onPostExecute stores that body in the result field and
 * calls one handler chosen by status code. Subclasses implement onSuccess and onError and read the
 * stored body through the JSON helpers, which only have text to parse after onPostExecute has set
 * it.
 */
package lorvotro.apiclient;

import android.os.AsyncTask;
import android.util.Log;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.IoUtil;
import lorvotro.util.NotificationUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetDataFromServer extends AsyncTask<Void, Void, String> {
    LorvotroBaseActivity baseActivity;
    String urlStr;
    /**
     * Written on the worker thread and read in onPostExecute. It stays 0 when an exception other
     * than IOException is thrown before the status is read, and that case then reaches onError
     * through isApiError.
     */
    int responseCode;
    String result;
    boolean isApiError = false;

    public boolean shouldShowProgress = true;
    /**
     * Only consulted on the 200 path; every failure branch dismisses the dialog regardless of this
     * flag.
     */
    public boolean shouldDissmissProgress = true;

    final String TAG = "GetDataFromServer";

    public GetDataFromServer(String url, LorvotroBaseActivity baseActivity) {
        Log.e(TAG, "API : " + url);
        this.urlStr = url;
        this.baseActivity = baseActivity;
    }

    protected void onPreExecute() {
        if (shouldShowProgress)
            showProgress();
        NotificationUtil.printConsoleLog(TAG, "URL", urlStr);
    }

    @Override
    protected String doInBackground(Void... voids) {
        // This local variable shadows the field; the field is filled only later, in onPostExecute,
        // from the returned value.
        String result = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.addRequestProperty("x-auth-token", AuthTokenSingleton.getInstance().getToken());
            conn.connect();
            responseCode = conn.getResponseCode();

            // Only a 200 stores a body; any other code leaves result null and flags isApiError.
            if (responseCode == 200)
                result = IoUtil.readStream(conn.getInputStream());
            else
                isApiError = true;

        } catch (IOException e) {
            e.printStackTrace();
            // Network failures are mapped to 503, so they share the server-unavailable alert with
            // a real 503 reply; isApiError stays false on this path.
            responseCode = 503;
        } catch (Exception e) {
            e.printStackTrace();
            isApiError = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        NotificationUtil.printConsoleLog(TAG, "Response", result);
        try {
            this.result = result;
            // Branch order settles overlaps: a 401 also has isApiError set, but the 401 check
            // comes first, so it shows the session-expired alert instead of calling onError. A
            // 404, for example, falls through to onError.
            if (responseCode == 200) {
                onSuccess();
                if (shouldDissmissProgress)
                    dismissProgress();
            } else if (responseCode == 503) {
                dismissProgress();
                baseActivity.showApiCallErrorAlert("api server may be unavailable.");
            } else if (responseCode == 401) {
                dismissProgress();
                baseActivity.showSessionExpiredAlert();
            } else if (isApiError) {
                dismissProgress();
                onError();
            }

        } catch (Exception e) {
            e.printStackTrace();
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

    protected abstract void onSuccess() throws Exception;

    protected abstract void onError() throws Exception;

}
