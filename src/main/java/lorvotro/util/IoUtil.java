/*
 * Helpers for screens and network code: reading a whole text stream into a string, turning a JSON
 * error body into a message, hiding the soft keyboard, checking and requesting camera and storage
 * permissions, and form-encoding parameters. readError builds on readStream, and getPostDataString
 * logs its result through NotificationUtil.
 */
package lorvotro.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IoUtil {

    final static String TAG = "IoUtil";

    public static String readStream(InputStream in) {
        BufferedReader reader = null;
        final StringBuilder builder = new StringBuilder();
        try {
            // With no charset given, InputStreamReader decodes with the platform default.
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // readLine drops line terminators, so "a\nb" comes back as "ab". On a read error,
            // whatever was read so far is returned.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    public static String readError(InputStream errorStream) throws JSONException {
        String errorJsonStr = IoUtil.readStream(errorStream);
        JSONObject errorJson = new JSONObject(errorJsonStr);
        // Expects a JSON object holding "message" and "errorCode", so {"message":"Bad
        // bid","errorCode":7} gives "Bad bid (7)". A missing key throws JSONException.
        return errorJson.getString("message") + " (" + errorJson.getInt("errorCode") + ")";
    }

    public static void hideKeyBoard(View view, LorvotroBaseActivity activity) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Returns true only when both permissions are already granted. Otherwise it requests just the
     * missing ones and returns false, so the caller must check again after the user answers.
     */
    public static boolean checkCameraAndStoragePermissions(LorvotroBaseActivity activity) {
        boolean perm;
        if (activity.checkPermissionForCamera()
                && activity.checkPermissionForExternalStorage()) {
            perm = true;
        } else {
            perm = false;
            if (!activity.checkPermissionForCamera()) {
                activity.requestPermissionForCamera();
            }
            if (!activity.checkPermissionForExternalStorage()) {
                activity.requestPermissionForExternalStorage();
            }
        }
        return perm;
    }

    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Pairs follow HashMap iteration order, which is unspecified, and are joined with "&". For
        // example, {"q":"a b"} encodes to "q=a+b". A null key or value makes URLEncoder throw.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        NotificationUtil.printConsoleLog(TAG, "Form data", result.toString());

        return result.toString();

    }
}
