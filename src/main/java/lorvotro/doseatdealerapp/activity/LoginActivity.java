/*
 * Shows the login screen, or goes straight to the dashboard when a token is already held, and runs
 * a two-step sign-in over Volley. loginFunc validates the id and password fields. checkCredentials
 * posts them and captures the response headers through parseNetworkResponse so the success
 * listener can read the auth token. checkAuthorization then opens the dashboard for the bank role,
 * or first fetches the dealer flags for everyone else. User details and flags are written to the
 * shared AuthTokenSingleton, and expireToken is called on it whenever login or authorization is
 * rejected. The id field is saved to the "Autosave" preferences on pause and restored on the next
 * create.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import lorvotro.background.AuctionSync;
import lorvotro.doseatdealerapp.R;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.RequestQueueSingleton;
import lorvotro.util.NetworkState;
import lorvotro.util.NotificationUtil;
import lorvotro.util.ValidationUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends LorvotroBaseActivity {
    TextInputEditText mobileNumberElem, passwordElem;
    TextView errorMsgElem;
    TextView tvCallNow;

    SharedPreferences preferences;
    AuthTokenSingleton authTokenSingleton;
    /**
     * Filled by parseNetworkResponse on Volley's worker thread before the success listener runs,
     * so it holds the headers of the latest login response only.
     */
    Map<String, String> responseHeaders;

    /**
     * MOBILE_NUM and PASSWORD are used only as preference keys; the rest are JSON field names read
     * from the login response (ID, ROLE, CITY_ID, NAME) or the dealer response (AGENCY_NAME and
     * the three flags).
     */
    final String MOBILE_NUM = "mobileNum";
    final String NAME = "fullName";
    final String AGENCY_NAME = "companyName";
    final String PASSWORD = "password";
    final String ID = "id";
    final String IS_NEW_BIKE_DEALER = "isNewBikeDealer";
    final String IS_USED_BIKE_DEALER = "isUsedBikeDealer";
    final String IS_ALLOWED_TO_BID = "isAllowedToBid";
    final String ROLE = "role";
    final String CITY_ID = "cityId";

    final String TAG = "Login Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showBackBtn = false;
        showActionBar = false;
        showStatusBar = false;
        reloadOnRestart = false;

        super.onCreate(savedInstanceState);

        authTokenSingleton = AuthTokenSingleton.getInstance();
        String authToken = authTokenSingleton.getToken();

        Context context = getApplicationContext();
        //start service to sync auction
        Intent bikeSyncIntent = new Intent(context, AuctionSync.class);
        context.startService(bikeSyncIntent);

        // Resets the shared auction id on every launch of this screen, including when the user is
        // sent straight on to the dashboard.
        paramContext.setAuctionId(-1L);

        // A non-empty stored token means an earlier session is still held, so the dashboard starts
        // and no login layout is inflated. The view fields and preferences then stay null, which
        // is why onPause checks preferences for null.
        if (authToken != null && !authToken.isEmpty()) {
            Intent dashboardIntent = new Intent(this.getBaseContext(), DashboardActivity.class);
            startActivity(dashboardIntent);
        } else {
            setContentView(R.layout.activity_login);

            preferences = getSharedPreferences("Autosave", MODE_PRIVATE);

            mobileNumberElem = findViewById(R.id.mobileNumber);
            passwordElem = findViewById(R.id.password);
            errorMsgElem = findViewById(R.id.error_msg);

            tvCallNow = findViewById(R.id.tv_call_now);
            tvCallNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //intent call
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    i.setData(Uri.parse("tel:0000000000"));
                    startActivity(i);
                }
            });

            //add keyboard done event to elements
            TextView.OnEditorActionListener editorListner = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the id field moves focus to the password while it is empty instead
                    // of submitting; with a password already typed, it logs in directly.
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (passwordElem.getText().toString().isEmpty()) {
                            passwordElem.requestFocus();
                        } else {
                            loginFunc();
                        }
                        handled = true;
                    }
                    return handled;
                }
            };
            mobileNumberElem.setOnEditorActionListener(editorListner);

            TextView.OnEditorActionListener passwordEditorListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        loginFunc();
                        handled = true;
                    }
                    return handled;
                }
            };
            passwordElem.setOnEditorActionListener(passwordEditorListener);

            // Restores the last saved id; the password key is removed on every pause, so that
            // field normally comes back empty.
            mobileNumberElem.setText(preferences.getString(MOBILE_NUM, ""));
            passwordElem.setText(preferences.getString(PASSWORD, ""));

            //minimize keyboard
            getWindow().getDecorView().clearFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // preferences is null when onCreate took the dashboard path, and the text fields were
        // never looked up either, so nothing is saved then.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(MOBILE_NUM, mobileNumberElem.getText().toString());
            // Only the id is kept between visits. commit writes synchronously, so the value is on
            // disk before the activity can be stopped.
            editor.remove(PASSWORD);
            editor.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so this activity is not finished; the home screen is brought to the
        // front instead.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Public with a single View parameter, the signature Android requires for an onClick handler
     * set in a layout.
     */
    public void login(View v) {
        loginFunc();
    }

    public void register(View v) {
        Intent i = new Intent(this, RegisterActivity.class);
        startActivity(i);
    }

    /**
     * Checks run in order and stop at the first failure, whose message is shown: empty id, an id
     * ValidationUtil.isNumber accepts but that is not exactly 10 characters, an id isNumber
     * rejects that is also not a valid email, empty password, then no connection. For example, a
     * 9-character id that isNumber accepts gets the invalid-mobile message.
     */
    private void loginFunc() {
        // Clears any earlier message first; setErrorMsg hides the view for an empty string.
        setErrorMsg("");

        Long mobileNumber = 0L;
        String password = passwordElem.getText().toString().trim();

        String id = mobileNumberElem.getText().toString().trim();
        if (id.isEmpty()) {
            setErrorMsg(getString(R.string.enter_mobile_number_or_email));
        } else if (ValidationUtil.isNumber(id) && ( id.length() != 10)) {
            setErrorMsg(getString(R.string.please_enter_a_valid_mobile_number));
        } else if (!ValidationUtil.isNumber(id) && !ValidationUtil.isValidEmail(id)) {
            setErrorMsg(getString(R.string.enter_valid_email));
        } else if (password.isEmpty()) {
            setErrorMsg(getString(R.string.password_field_is_empty));
        } else {
            if( NetworkState.isConnected(this)) {
                checkCredentials(id, password);
            } else {
                setErrorMsg(getString(R.string.please_check_internet_connection));
            }
        }
    }

    /*
     * Sends the login request; the id is sent as mobile number or e-mail
     **/
    private void checkCredentials(String mobileNumber, String password) {

        final String LOGIN_URL = "http://lorvotro.example:8080/auth/login";
        // The login success listener does not dismiss this dialog; the error listener here and the
        // dealer request's listeners in checkAuthorization do.
        showProgressDialog("Authenticating...");

        NotificationUtil.printConsoleLog(TAG, "URL", LOGIN_URL);

        // Captured as final locals for the anonymous request class; getBody reads them when Volley
        // builds the body.
        final String mobile = mobileNumber;
        final String pass = password;
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, LOGIN_URL,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        NotificationUtil.printConsoleLog(TAG, "Login response", response.toString());
                        try {
                            // If any of these keys is missing, getString throws. The catch only
                            // prints the trace, so no message appears and the dialog stays up.
                            String userId = response.getString(ID);
                            String role = response.getString(ROLE);
                            String cityId = response.getString(CITY_ID);
                            String name = response.getString(NAME);

                            // The token comes from a response header rather than the JSON body.
                            // responseHeaders was set by parseNetworkResponse for this same
                            // response.
                            String authToken = responseHeaders.get("x-auth-token");
                            authTokenSingleton.setUserDetails(userId, role, authToken, cityId, name);

                            // Second step: the dealer flags must be loaded before the dashboard
                            // opens, except for the bank role.
                            checkAuthorization();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            dismissProgressDialog();
                            NotificationUtil.printConsoleLog(TAG, "Login error", error.toString());

                            // With no HTTP response, as on a timeout or lost connection,
                            // networkResponse is null and this line throws. The outer catch then
                            // shows the server-not-responding message instead.
                            int errorCode = error.networkResponse.statusCode;
                            String errorMsg = getString(R.string.unexpected_error_occured_while_performing_operation);
                            // 401 and 403 mean the credentials were rejected; any other status
                            // gets the generic message.
                            if (errorCode == 401 || errorCode == 403) {
                                errorMsg = getString(R.string.login_failed);
                            }
                            setErrorMsg(errorMsg);
                            authTokenSingleton.expireToken();
                            error.printStackTrace();
                        }
                        catch (Exception e)
                        {
                            setErrorMsg(getString(R.string.login_server_not_responding));
                            e.printStackTrace();
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("content-type", "application/json; charset=utf-8");
                return headers;
            }

            @Override
            public byte[] getBody() {
                byte[] byteArray = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    if (ValidationUtil.isNumber(mobile)) {
                        jsonObject.put("mobileNo", mobile);
                    } else {
                        jsonObject.put("email", mobile);
                    }
                    jsonObject.put("password", pass);
                    byteArray = jsonObject.toString().getBytes("utf-8");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return byteArray;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs before the listener is called. The headers are kept in the field because
                // the parsed JSON result does not carry them.
                responseHeaders = response.headers;
                return super.parseNetworkResponse(response);
            }
        };

        // A 10-second timeout with zero retries, so the login POST is sent once. A timeout reaches
        // the error listener without a networkResponse.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueSingleton.getInstance(this).getRequestQueue().add(postRequest);
    }

    /**
     * Bank-role users go straight to the dashboard. Any other role needs a GET of the dealer
     * record for the user id just stored in the singleton.
     */
    private void checkAuthorization() {
        if (authTokenSingleton.isBankRole()) {
            startDashboardActivity();
        } else {
            String AUTHORISATION_URL = "http://lorvotro.example:8080/users/" + authTokenSingleton.getUserId() + "/dealer";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, AUTHORISATION_URL,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissProgressDialog();
                            try {

                                boolean isNewBikeDealer = response.getBoolean(IS_NEW_BIKE_DEALER);
                                boolean isUsedBikeDealer = response.getBoolean(IS_USED_BIKE_DEALER);
                                boolean isAllowedToBid = response.getBoolean(IS_ALLOWED_TO_BID);
                                String agencyName = response.getString(AGENCY_NAME);

                                authTokenSingleton.setAllowedToBid(isAllowedToBid);
                                authTokenSingleton.setNewBikeDealer(isNewBikeDealer);
                                authTokenSingleton.setUsedBikeDealer(isUsedBikeDealer);
                                authTokenSingleton.setAgencyName(agencyName);

                                // A dealer with neither new nor used bike access is refused even
                                // after a valid login, and the token is expired. The bid
                                // permission alone does not grant entry.
                                if (!isNewBikeDealer && !isUsedBikeDealer) {
                                    setErrorMsg(getString(R.string.unauthorized_access_to_app_please_contact_admin));
                                    authTokenSingleton.expireToken();
                                } else {
                                    startDashboardActivity();
                                }

                            } catch (Exception e) {
                                // All getters run before any setter, so a missing flag or agency
                                // name leaves the singleton untouched, and no message is shown.
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                dismissProgressDialog();
                                // Here a missing network response is mapped to 0, so it takes the
                                // generic message instead of throwing into the catch.
                                int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                                String errorMsg = getString(R.string.unexpected_error_occured_while_performing_operation);
                                if (errorCode == 403) {
                                    errorMsg = getString(R.string.unauthorized_access_to_app_please_contact_admin);
                                }
                                setErrorMsg(errorMsg);
                                authTokenSingleton.expireToken();
                                error.printStackTrace();

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    // Authenticates with the token stored by the login step. No content-type is
                    // set, because the GET has no body.
                    headers.put("x-auth-token", authTokenSingleton.getToken());
                    return headers;
                }
            };

            RequestQueueSingleton.getInstance(this).getRequestQueue().add(jsonObjectRequest);
        }
    }

    /**
     * Shared by the bank-role path and the dealer path once access is granted.
     */
    private void startDashboardActivity() {

        Intent intent = new Intent(this.getBaseContext(), DashboardActivity.class);
        startActivity(intent);
    }

    /**
     * A null or empty message sets the view to GONE so it takes no layout space; any other text
     * makes it visible.
     */
    private void setErrorMsg(String error) {
        errorMsgElem.setText(error);
        errorMsgElem.setVisibility((error != null && !error.isEmpty()) ? View.VISIBLE : View.GONE);
    }
}
