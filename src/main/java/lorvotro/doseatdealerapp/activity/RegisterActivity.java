/*
 * Dealer sign-up screen. It binds the form's views, fills the state spinner from a server list,
 * and fetches the city spinner's entries again each time a real state is chosen. Both spinners use
 * lists that start with a placeholder at position 0 with id -1. The state listener skips that
 * placeholder and checkFields rejects it. Pressing sign up runs checkFields, which marks every
 * invalid input, and only when all pass does signUp gather the fields into a JSON object and post
 * it. Success shows a dialog that closes the screen, and failure shows the server's message.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Toast;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.apiclient.PostDataToServer;
import lorvotro.db.CityModel;
import lorvotro.db.StateModel;
import lorvotro.doseatdealerapp.R;
import lorvotro.singleton.Constants;
import lorvotro.util.NetworkState;
import lorvotro.util.NotificationUtil;
import lorvotro.util.PrefixEditText;
import lorvotro.util.ValidationUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends LorvotroBaseActivity implements View.OnClickListener{

    final String TAG = "RegisterActivity";
    AppCompatTextView textViewTermsAndConditions, textViewServicesOffered;
    TextInputEditText editTextName, editTextEmail, editTextPassword, editTextAlternateNumber, editTextCompanyName, editTextCompanyAddress, editTextPincode;
    PrefixEditText editTextMobileNumber;
    AppCompatSpinner spinnerCity, spinnerState;
    AppCompatCheckBox checkboxNewBikes, checkboxUsedBikes, checkboxRTOAgent, checkboxServiceCenter, checkBoxIAgree;
    AppCompatButton buttonSignUp;
    ScrollView scrollViewRegister;

    /**
     * Each adapter wraps its list directly, so the fetch tasks refill the list in place and call
     * notifyDataSetChanged rather than needing a new adapter.
     */
    ArrayAdapter<CityModel> citySpinnerAdapter;
    ArrayList<CityModel> cityList;
    ArrayAdapter<StateModel> stateSpinnerAdapter;
    ArrayList<StateModel> stateList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These flags are assigned before super.onCreate, so they already hold these values while
        // the base class's onCreate runs.
        showBackBtn = true;
        showMenu = false;
        reloadOnRestart = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // init must follow setContentView, because findViewById only finds views of the inflated
        // layout. assign then uses the views that init stored.
        init();

        assign();
    }

    void init(){
        textViewTermsAndConditions = findViewById(R.id.textViewTermsAndConditions);
        textViewServicesOffered = findViewById(R.id.textViewServicesOffered);

        editTextName = findViewById(R.id.editTextName);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextMobileNumber = findViewById(R.id.editTextMobileNumber);
        editTextAlternateNumber = findViewById(R.id.editTextAlternateNumber);
        editTextCompanyName = findViewById(R.id.editTextCompanyName);
        editTextCompanyAddress = findViewById(R.id.editTextCompanyAddress);
        editTextPincode = findViewById(R.id.editTextPincode);

        spinnerCity = findViewById(R.id.spinnerCity);
        spinnerState = findViewById(R.id.spinnerState);

        checkboxNewBikes = findViewById(R.id.checkboxNewBikes);
        checkboxUsedBikes = findViewById(R.id.checkboxUsedBikes);
        checkboxRTOAgent = findViewById(R.id.checkboxRTOAgent);
        checkboxServiceCenter = findViewById(R.id.checkboxServiceCenter);
        checkBoxIAgree = findViewById(R.id.checkBoxIAgree);

        buttonSignUp = findViewById(R.id.buttonSignUp);

        scrollViewRegister = findViewById(R.id.scrollViewRegister);
    }

    void assign(){
        // Html.fromHtml with a mode flag exists from API 24, and older devices use the
        // single-argument form. Both render the terms label underlined and bold.
        if(Build.VERSION.SDK_INT>=24){
            textViewTermsAndConditions.setText(Html.fromHtml("<u><b>"+getString(R.string.terms_and_conditions)+"</b></u>",Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewTermsAndConditions.setText(Html.fromHtml("<u><b>"+getString(R.string.terms_and_conditions)+"</b></u>"));
        }
        // The placeholder-only lists go in first, so the spinners have an entry even when the
        // state fetch is skipped or fails.
        initSpinners();
        // Without a connection only a toast is shown, and the state spinner keeps just its
        // placeholder, which checkFields will reject.
        if (NetworkState.isConnected(this)) {
            new GetStatesAndUpdateSpinner(this).execute();
        } else {
            Toast.makeText(this, toLocaleStr(Errors.NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
        attachListeners();
    }

    void initSpinners(){
        // Position 0 of each list is a placeholder with id -1. checkFields rejects position 0, and
        // the state listener ignores id -1.
        cityList = new ArrayList<>();
        cityList.add(new CityModel("Select city",-1L, false));

        citySpinnerAdapter = new ArrayAdapter<CityModel>(this, R.layout.support_simple_spinner_dropdown_item, cityList);
        spinnerCity.setAdapter(citySpinnerAdapter);

        stateList = new ArrayList<>();
        stateList.add(new StateModel("Select state", -1L));

        stateSpinnerAdapter = new ArrayAdapter<StateModel>(this, R.layout.support_simple_spinner_dropdown_item, stateList);
        spinnerState.setAdapter(stateSpinnerAdapter);
    }

    void attachListeners(){
        textViewTermsAndConditions.setOnClickListener(this);
        buttonSignUp.setOnClickListener(this);

        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing a real state starts a city fetch for that state's id. The placeholder's
                // id -1 starts no fetch, so the city list keeps what it held.
                StateModel stateModel = (StateModel)adapterView.getSelectedItem();

                if(stateModel.getId()!=-1){
                    new GetCitiesAndUpdateSpinner(RegisterActivity.this, stateModel.getId()).execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Only the terms label and the sign-up button
        // register this listener.
        switch (view.getId()){
            case R.id.textViewTermsAndConditions:
                showTNCDialog();
                break;

            case R.id.buttonSignUp:

                // signUp runs only when checkFields reports every field valid.
                if(checkFields()){
                    signUp();
                }

                break;
        }
    }

    void showTNCDialog(){
        AlertDialog.Builder tncAlert = new AlertDialog.Builder(this);
        tncAlert.setTitle(toLocaleStr(getString(R.string.terms_and_conditions)));

        // The dialog body is a WebView that loads the fixed terms page.
        WebView tncWebView = new WebView(this);

        String url = "http://www.bikedealer.example/tnc-app.html";

        tncWebView.loadUrl(url);

        tncWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // keep the dialog on the terms page
                view.loadUrl(url);

                // Returning true tells the WebView the request was handled here, so the clicked
                // link itself is not loaded.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress dialog opened here is closed in onPageFinished, so each page load
                // gets one show and one dismiss.
                showProgressDialog();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
                super.onPageFinished(view, url);
            }
        });

        tncAlert.setView(tncWebView);

        // With a null listener, Close simply dismisses the dialog.
        tncAlert.setNegativeButton("Close", null);

        tncAlert.show();

    }

    void signUp() {
        // Builds the request body from the current form. checkFields has already rejected position
        // 0 of both spinners, so the ids sent come from server entries.
        JSONObject obj = new JSONObject();
        try {
            obj.put("cityId",((CityModel)spinnerCity.getSelectedItem()).getId());
            obj.put("cityName",((CityModel)spinnerCity.getSelectedItem()).getName());
            obj.put("stateId",((StateModel)spinnerState.getSelectedItem()).getId());
            // Every text value is trimmed, as checkFields trimmed it when measuring. For example,
            // ten digits with spaces around them are sent as just the ten digits.
            obj.put("companyName", editTextCompanyName.getText().toString().trim());
            obj.put("address", editTextCompanyAddress.getText().toString().trim());
            obj.put("mobileNo", editTextMobileNumber.getText().toString().trim());
            obj.put("phoneNos", editTextAlternateNumber.getText().toString().trim());
            obj.put("personName", editTextName.getText().toString().trim());
            obj.put("email", editTextEmail.getText().toString().trim());
            obj.put("pinCode", editTextPincode.getText().toString().trim());
            obj.put("password", editTextPassword.getText().toString().trim());
            // Each service type is sent as its own boolean, and checkFields ensures at least one
            // is true.
            obj.put("isUsedBikeDealer", checkboxUsedBikes.isChecked());
            obj.put("isNewBikeDealer", checkboxNewBikes.isChecked());
            obj.put("isRTOAgent", checkboxRTOAgent.isChecked());
            obj.put("isServiceCenter", checkboxServiceCenter.isChecked());

            // The post starts only after every put succeeds. A JSONException skips it, so nothing
            // is sent.
            new PostSignUpData(obj,this).execute();
        }catch (JSONException e){

        }
    }

    boolean checkFields() {
        // No check returns early, so every invalid input gets its error marked in one pass.
        // isValid doubles as the focus flag and is true only until the first failure.
        boolean isValid = true;
        // only the first invalid field takes focus
        if (TextUtils.isEmpty(editTextName.getText().toString().trim())) {
            showEditTextError(editTextName, Errors.ENTER_NAME, isValid);
            isValid = false;
        }
        if (TextUtils.isEmpty(editTextEmail.getText().toString().trim())) {
            showEditTextError(editTextEmail, Errors.ENTER_EMAIL, isValid);
            isValid = false;
        } else if (!ValidationUtil.isValidEmail(editTextEmail.getText().toString().trim())) {
            showEditTextError(editTextEmail, Errors.ENTER_VALID_EMAIL_ADDRESS, isValid);
            isValid = false;
        }
        if (TextUtils.isEmpty(editTextPassword.getText().toString().trim())) {
            showEditTextError(editTextPassword, Errors.ENTER_PASSWORD, isValid);
            isValid = false;
        }
        // The mobile number must be exactly 10 characters after trimming. For example, "98765"
        // gets the valid-number message, while an empty field gets the enter-number message
        // instead.
        if (TextUtils.isEmpty(editTextMobileNumber.getText().toString().trim())) {
            showEditTextError(editTextMobileNumber, Errors.ENTER_MOBILE_NUMBER, isValid);
            isValid = false;
        } else if (editTextMobileNumber.getText().toString().trim().length() != 10) {
            showEditTextError(editTextMobileNumber, Errors.ENTER_VALID_MOBILE_NUMBER, isValid);
            isValid = false;
        }

        if (TextUtils.isEmpty(editTextCompanyName.getText().toString().trim())) {
            showEditTextError(editTextCompanyName, Errors.ENTER_COMPANY_NAME, isValid);
            isValid = false;
        }

        if (TextUtils.isEmpty(editTextCompanyAddress.getText().toString().trim())) {
            showEditTextError(editTextCompanyAddress, Errors.ENTER_COMPANY_ADDRESS, isValid);
            isValid = false;
        }

        // The pincode follows the same pattern with a required length of 6, so "5600" is rejected
        // with the valid-pincode message.
        if(TextUtils.isEmpty(editTextPincode.getText().toString().trim())){
            showEditTextError(editTextPincode,Errors.ENTER_PINCODE,isValid);
            isValid = false;
        }else if(editTextPincode.getText().toString().trim().length()!=6){
            showEditTextError(editTextPincode,Errors.ENTER_VALID_PINCODE, isValid);
            isValid = false;
        }

        // Position 0 is the placeholder, so a spinner still on it counts as no selection.
        if(spinnerState.getSelectedItemPosition() == 0){
            ValidationUtil.showSpinnerError(spinnerState, Errors.PLEASE_SELECT_STATE, isValid, scrollViewRegister);
            isValid = false;
        }

        if(spinnerCity.getSelectedItemPosition() == 0){
            ValidationUtil.showSpinnerError(spinnerCity, Errors.PLEASE_SELECT_CITY, isValid, scrollViewRegister);
            isValid = false;
        }

        // At least one of the four service types must be checked.
        if (!checkboxNewBikes.isChecked() && !checkboxUsedBikes.isChecked() && !checkboxRTOAgent.isChecked() && !checkboxServiceCenter.isChecked()) {
            isValid = false;

            // One shared listener clears the error on the services label when any of the four
            // boxes is touched. Returning false lets the touch go on to toggle the box as usual.
            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    textViewServicesOffered.setError(null);
                    return false;
                }
            };

            textViewServicesOffered.setError(Errors.SELECT_SERVICE_TYPE);

            checkboxNewBikes.setOnTouchListener(onTouchListener);
            checkboxUsedBikes.setOnTouchListener(onTouchListener);
            checkboxRTOAgent.setOnTouchListener(onTouchListener);
            checkboxServiceCenter.setOnTouchListener(onTouchListener);
        }

        if(!checkBoxIAgree.isChecked()){
            isValid = false;
            textViewTermsAndConditions.setError(Errors.AGREE_TO_TERMS);
            // Touching the agree box clears the terms error, and returning false keeps the box's
            // normal toggle.
            checkBoxIAgree.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    textViewTermsAndConditions.setError(null);
                    return false;
                }
            });
        }

        return isValid;
    }

    /**
     * Sets the error on the field and moves focus to it only when isFocusable is true. checkFields
     * passes true only for the first failure.
     */
    final void showEditTextError(TextInputEditText editText, String error, boolean isFocusable) {
        editText.setError(error);
        if (isFocusable) {
            editText.requestFocus();
        }
    }

    /**
     * Message texts for the form's field errors and the no-connection toast.
     */
    class Errors {
        public static final String ENTER_NAME = "Please enter name";
        public static final String ENTER_EMAIL = "Please enter email ID";
        public static final String ENTER_PASSWORD = "Please enter a password";
        public static final String ENTER_MOBILE_NUMBER = "Please enter a mobile number";
        public static final String ENTER_VALID_MOBILE_NUMBER = "Please enter a valid 10-digit mobile number";
        public static final String ENTER_VALID_ALTERNATE_NUMBER = "Please enter a valid 10-digit alternate number";
        public static final String ENTER_VALID_EMAIL_ADDRESS = "Please enter a valid email address";
        public static final String ENTER_COMPANY_NAME = "Please enter your company name";
        public static final String ENTER_COMPANY_ADDRESS= "Please enter your company's address";
        public static final String ENTER_PINCODE = "Please enter a pincode";
        public static final String ENTER_VALID_PINCODE ="Please enter a valid 6-digit pincode";
        public static final String SELECT_SERVICE_TYPE = "Please select a service type offered";
        public static final String NO_CITY_AVAILABLE = "We haven't reached your state yet. We will launch there soon.";
        public static final String NO_INTERNET = "Please check your internet connection";
        public static final String AGREE_TO_TERMS = "Please agree to the terms and conditions";
        public static final String PLEASE_SELECT_STATE = "Please select a state";
        public static final String PLEASE_SELECT_CITY = "Please select a city";
    }

    /**
     * Fetches the state list from a fixed endpoint and rebuilds the state spinner from it.
     */
    class GetStatesAndUpdateSpinner extends GetDataFromServer{

        GetStatesAndUpdateSpinner(LorvotroBaseActivity lorvotroBaseActivity){
            super("http://bikedealer.example:8080/states/quick", lorvotroBaseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            // The list is cleared and refilled in place rather than replaced. The existing adapter
            // holds this same list, so it sees the new entries after notifyDataSetChanged.
            JSONArray jsonArray = getAsJsonArray();

            if(stateList==null){
                stateList = new ArrayList<>();
            }else{
                stateList.clear();
            }

            // The placeholder goes back in first so it stays at position 0, followed by one
            // StateModel per JSON object in server order. For example, three states from the
            // server give four entries.
            stateList.add(new StateModel("Select state",-1L));

            for(int i=0; i<jsonArray.length(); i++){
                StateModel sm = new StateModel(jsonArray.getJSONObject(i));
                stateList.add(sm);
            }

            // The null branches are used only if initSpinners never ran. Normally the adapter
            // already exists and just needs the change notified.
            if(stateSpinnerAdapter==null){
                stateSpinnerAdapter = new ArrayAdapter<StateModel>(RegisterActivity.this, R.layout.support_simple_spinner_dropdown_item, stateList);
            }else{
                stateSpinnerAdapter.notifyDataSetChanged();
            }

            spinnerState.setAdapter(stateSpinnerAdapter);
        }

        @Override
        protected void onError() throws Exception {

        }
    }

    /**
     * Fetches the cities for one state id, using the URL built by Constants.Url.getCitiesUrl.
     */
    class GetCitiesAndUpdateSpinner extends GetDataFromServer{

        GetCitiesAndUpdateSpinner(LorvotroBaseActivity lorvotroBaseActivity, long stateID){
            super(Constants.Url.getCitiesUrl(stateID),lorvotroBaseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {

            JSONArray jsonArray = getAsJsonArray();

            if(cityList==null){
                cityList = new ArrayList<>();
            }else{
                cityList.clear();
            }

            // Rebuilt in place like the state list: the placeholder first at position 0, then one
            // CityModel per JSON object, so cities of a previously chosen state are replaced.
            cityList.add(new CityModel("Select City",-1L,true));

            for(int i=0; i<jsonArray.length(); i++){
                CityModel cm = new CityModel(jsonArray.getJSONObject(i));
                cityList.add(cm);
            }

            if(citySpinnerAdapter==null){
                citySpinnerAdapter = new ArrayAdapter<CityModel>(RegisterActivity.this, R.layout.support_simple_spinner_dropdown_item,cityList);
            }else{
                citySpinnerAdapter.notifyDataSetChanged();
            }

            spinnerCity.setAdapter(citySpinnerAdapter);
        }

        @Override
        protected void onError() throws Exception {

        }
    }

    /**
     * Posts the sign-up JSON built in signUp to the dealer sign-up endpoint.
     */
    class PostSignUpData extends PostDataToServer {

        public PostSignUpData(JSONObject signUpData, LorvotroBaseActivity lorvotroBaseActivity) {
            super("http://bikedealer.example:8080/signup/dealer", signUpData, lorvotroBaseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            NotificationUtil.printConsoleLog("RegisterActivity", "Responese", getAsJsonObj().toString());
            // Success logs the response and shows a confirmation dialog. Pressing its button
            // finishes the activity.
            showDialogOk(toLocaleStr(getString(R.string.signup_successful)), false, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }

        @Override
        protected void onError() throws Exception {
            NotificationUtil.printConsoleLog("RegisterActivity", "Error", error.toString());
            // Failure shows the server's message field, passed through toLocaleStr. getString
            // throws JSONException when the error object has no message key, and that exception
            // leaves onError.
            showApiCallErrorAlert(toLocaleStr(getErrorObj().getString("message")));
        }
    }
}
