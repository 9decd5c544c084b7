/*
 * Posts a JSON object through the shared Volley request queue and calls the subclass's onSuccess
 * or onError from the response listener. The activity's progress dialog is shown from makeCall
 * until a listener finishes.
 */
package lorvotro.apiclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.RequestQueueSingleton;

import org.json.JSONObject;

public abstract class VolleyPost {

    /**
     * Per-attempt timeout in milliseconds, used by the retry policy below.
     */
    int VOLLEY_TIMEOUT_MS = 10000;

    String url;
    JSONObject obj;
    JSONObject result;

    LorvotroBaseActivity activity;

    public VolleyPost(String url, JSONObject jsonObject, LorvotroBaseActivity activity) {
        this.url = url;
        this.obj = jsonObject;
        this.activity = activity;
    }

    public void makeCall() {
        activity.showProgressDialog();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                result = response;
                try {
                    // A parsed reply counts as an error when it has an errorCode key, even though
                    // the request itself succeeded. The reply is stored first, so getJsonObject
                    // works inside either handler.
                    if (response.has("errorCode"))
                        onError();
                    else
                        onSuccess();
                } catch (Exception e) {
                    // Any exception from either handler is replaced by a generic retry alert.
                    activity.showApiCallErrorAlert("Please try again later");
                }
                activity.dismissProgressDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures and non-2xx replies arrive here and never reach onError.
                activity.showApiCallErrorAlert(error.getMessage());
                activity.dismissProgressDialog();
                error.printStackTrace();

            }
        });

        // no retries
        request.setRetryPolicy(new DefaultRetryPolicy(
                VOLLEY_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        RequestQueueSingleton.getInstance(activity).getRequestQueue().add(request);

    }

    protected JSONObject getJsonObject() {
        return result;
    }

    protected abstract void onSuccess() throws Exception;

    protected abstract void onError() throws Exception;
}
