/*
 * Collects a new insurance request: policy type, a bike picked from server search results, a
 * registration date for a premium estimate, contact details and photos of the RC and ID documents.
 * On creation it loads the third-party price table. Typing in the bike field runs a search that
 * fills bikeMap (name to id), and Generate Estimate sends the chosen bike's id and the
 * registration date in seconds to fetch premium options. Submit turns the form into JSON and posts
 * it; on success the returned id is stored locally with the document paths and the InsuranceSync
 * service is started with that id. Chosen document files are mirrored into a RetainedFragment so
 * they survive recreation and cancelled pickers.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.apiclient.PostDataToServer;
import lorvotro.background.InsuranceSync;
import lorvotro.db.Insurance;
import lorvotro.db.PremiumModel;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.RetainedFragment;
import lorvotro.enums.InsuranceStatusDb;
import lorvotro.listadapters.GeneratePremuimRecyclerViewAdapter;
import lorvotro.service.InsuranceService;
import lorvotro.singleton.Constants;
import lorvotro.util.DateUtil;
import lorvotro.util.FileUtil;
import lorvotro.util.ImageUtil;
import lorvotro.util.IoUtil;
import lorvotro.util.NetworkState;
import lorvotro.util.NotificationUtil;
import lorvotro.util.PrefixEditText;
import lorvotro.util.ValidationUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewInsuranceActivity extends LorvotroBaseActivity implements View.OnClickListener {

    /**
     * Fetches the premium options for the chosen bike and registration date. onSuccess refills
     * premiumModels, installs a fresh adapter and shows the estimate card; a non-null
     * premiumAdapter is what later lets a comprehensive request pass validation.
     */
    private class GenerateEstimate extends GetDataFromServer {

        public GenerateEstimate(String url, LorvotroBaseActivity activity) {
            super(url, activity);
        }

        @Override
        protected void onSuccess() throws Exception {
            JSONArray premiumJArray = getAsJsonArray();
            // Cleared first so a second estimate replaces the earlier rows instead of appending to
            // them.
            premiumModels.clear();
            for (int i = 0; i < premiumJArray.length(); i++)
                premiumModels.add(new PremiumModel(premiumJArray.getJSONObject(i)));

            // A new adapter is built on every estimate, and validateAndPrepareObj reads the
            // selected premium's idv from whichever adapter is current.
            premiumAdapter = new GeneratePremuimRecyclerViewAdapter(NewInsuranceActivity.this, premiumModels);
            rvPremium.setAdapter(premiumAdapter);
            cvEstimatePremium.setVisibility( View.VISIBLE );
        }

        @Override
        protected void onError() throws Exception {

        }
    }

    /**
     * Searches bike models for the typed text. It turns off the base class progress flag and shows
     * the inline pbLoading spinner instead; both success and error hide it again.
     */
    private class FetchBikeModels extends GetDataFromServer {

        public FetchBikeModels(String url, LorvotroBaseActivity activity) {
            super(url, activity);
            shouldShowProgress = false;
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onSuccess() throws Exception {
            JSONArray bikeJArray = getAsJsonArray();
            try {
                // An empty result leaves the previous suggestions and bikeMap as they were.
                if ( bikeJArray.length() > 0 ) {
                    // Creation of bike array
                    String[] bmNames = new String[ bikeJArray.length() ];
                    // bikeMap is rebuilt from each response and maps the display name to the
                    // server id; if two entries share a name, the later id wins. Generate Estimate
                    // only proceeds when selectedBike is a key here.
                    bikeMap.clear();
                    for ( int i = 0; i < bikeJArray.length(); i++ ) {
                        bmNames[ i ] = bikeJArray.getJSONObject( i ).getString( "name" );
                        bikeMap.put( bmNames[ i ], bikeJArray.getJSONObject( i ).getLong( "id" ) );
                    }
                    mAdapter = new ArrayAdapter<String>( NewInsuranceActivity.this, android.R.layout.simple_dropdown_item_1line, bmNames);
                    // Binding that array to the Auto Complete TextView
                    // Setting the adapter that contains the data to the Auto Complete text field.
                    actvSelectBike.setAdapter(mAdapter);
                    // afterTextChanged dismisses the dropdown before starting the search, so it is
                    // reopened here once the new names are in place.
                    actvSelectBike.showDropDown();
                }
            }
            catch ( Exception ex )
            {
                // A parse failure is only logged; because the catch does not return, the spinner
                // is still hidden below.
                ex.printStackTrace();
            }
            pbLoading.setVisibility(View.GONE);
        }

        @Override
        protected void onError() throws Exception {
            pbLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the validated form JSON; the raw response body is read as the numeric id of the
     * created request.
     */
    private class PostInsuranceTask extends PostDataToServer {
        public PostInsuranceTask(JSONObject postData, LorvotroBaseActivity activity) {
            super( "http://insurance.example:8080/insurancerequests", postData, activity );
        }

        @Override
        protected void onSuccess() throws Exception {

            // A non-numeric body makes parseLong throw out of onSuccess, so no local record is
            // written and no service is started.
            long id = Long.parseLong(getRawResponse());
            NotificationUtil.printConsoleLog(TAG, "ID", Long.toString(id));

            // The local record with the file paths and statuses is written first; the service is
            // then given only the id and the "NEW" mode.
            syncDetails( id );
            Intent iInsuranceSync = new Intent(NewInsuranceActivity.this, InsuranceSync.class);
            iInsuranceSync.putExtra("id", id);
            iInsuranceSync.putExtra("insurance transfer upload intent", "NEW");
            startService(iInsuranceSync);

            // The activity closes only from the dialog's button handler, after the user confirms.
            showDialogOk(getString(R.string.new_insurance_request_made), false, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        @Override
        protected void onError() throws Exception {

        }
    }

    /**
     * Loads the fixed third-party price table and hands the JSON object to populatePremiumTable.
     */
    private class GetPremiumPlans extends GetDataFromServer {

        public GetPremiumPlans(String url, LorvotroBaseActivity activity) {
            super(url, activity);
            NotificationUtil.printConsoleLog(TAG, "URL", url);
        }

        @Override
        protected void onSuccess() throws Exception {
            NotificationUtil.printConsoleLog(TAG, "Response", getAsJsonObj().toString());
            populatePremiumTable( getAsJsonObj() );
        }

        @Override
        protected void onError() throws Exception {

        }
    }

    /**
     * Request codes are laid out so that each gallery code is its camera code plus one: RC
     * 101/102, ID1 104/105, ID2 107/108. showFilePickerDialog relies on this by launching the
     * gallery with responseCode + 1.
     */
    public final static int RC_CAMERA = 101;
    public final static int RC_GALLERY = RC_CAMERA + 1;
    public final static int RC_PDF = RC_CAMERA + 2;
    public final static int ID1_CAMERA = RC_CAMERA + 3;
    public final static int ID1_GALLERY = RC_CAMERA + 4;
    public final static int ID1_PDF = RC_CAMERA + 5;
    public final static int ID2_CAMERA = RC_CAMERA + 6;
    public final static int ID2_GALLERY = RC_CAMERA + 7;
    public final static int ID2_PDF = RC_CAMERA + 8;

    InsuranceService insuranceService;
    ProgressBar pbLoading;
    ScrollView scrollView;
    CardView cvThirdParty;
    AppCompatImageView ivRC;
    AppCompatImageView ivID1;
    AppCompatImageView ivID2;
    AppCompatButton bSubmit;
    AppCompatRadioButton rbThirdParty;
    AppCompatButton bUploadRC;
    TextView tvRC;
    TextView tvID1;
    TextView tvID2;
    AppCompatButton bUploadID1;
    AppCompatButton bUploadID2;
    TextInputEditText etEmail;
    PrefixEditText etMobileNumber;
    TextInputEditText etRegistrationNumber;
    TextView tvDateOfBirth;
    TextView tvRegistrationDate;
    AutoCompleteTextView actvSelectBike;
    CardView cvEstimatePremium;
    AppCompatButton bGenerateEstimate;
    RecyclerView rvPremium;
    /**
     * Shared between GenerateEstimate, which refills it, and the premium adapter, which is built
     * over it.
     */
    ArrayList<PremiumModel> premiumModels = new ArrayList<>();

    LinearLayout llComprehensive;
    TextView tv75ccWithPA, tv75ccWithoutPA, tv76ccWithPA, tv76ccWithoutPA, tv151ccWithPA, tv151ccWithoutPA, tv350ccWithPA, tv350ccWithoutPA;

    ArrayAdapter<String> mAdapter;   // The autocomplete adapter
    /**
     * Display name to server id for the latest search results; also used to skip searching when
     * the typed text is already a known name.
     */
    HashMap<String, Long> bikeMap = new HashMap<>();
    /**
     * Set only when the user picks a dropdown item, never from typed text, so Generate Estimate
     * needs an explicit pick.
     */
    String selectedBike = null;

    RetainedFragment retainedFragment;
    GeneratePremuimRecyclerViewAdapter premiumAdapter;
    /**
     * Each slot is replaced as soon as a camera capture is launched, set from a gallery pick, or
     * restored from the retained fragment.
     */
    File fileRC, fileID1, fileID2;
    final String TAG = "New Insurance Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        reloadOnRestart = false;
        showDefaultTtile = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_insurance);
        // init must run first because attachListeners and assign use the views it finds;
        // handleOrientationChange comes after them because setImages draws into those views.
        init();
        attachListeners();
        assign();

        handleOrientationChange();

        // Runs on every creation, including recreation after a rotation.
        new GetPremiumPlans("http://insurance.example:8080/insurancerequests/tpprice", this).execute();
    }

    void init() {
        scrollView = findViewById(R.id.scrollViewInsurance);
        rbThirdParty = findViewById(R.id.radioButtonThirdParty);
        etMobileNumber = findViewById(R.id.editTextMobileNumber);
        etEmail = findViewById(R.id.editTextEmail);
        etRegistrationNumber = findViewById(R.id.editTextRegistrationNumber);
        tvDateOfBirth = findViewById(R.id.textViewDateOfBirth);
        tvRC = findViewById(R.id.textViewRC);
        tvID1 = findViewById(R.id.textViewID1);
        tvID2 = findViewById(R.id.textViewID2);
        tvRegistrationDate = findViewById(R.id.textViewRegistrationDate);
        actvSelectBike = findViewById(R.id.textViewSelectBike);
        pbLoading = findViewById(R.id.pb_loading_indicator);
        rvPremium = findViewById(R.id.recyclerViewPremium);
        bUploadRC = findViewById(R.id.buttonUploadRC);
        bGenerateEstimate = findViewById(R.id.buttonGenerateEstimate);
        bUploadID1 = findViewById(R.id.buttonUploadID1);
        bUploadID2 = findViewById(R.id.buttonUploadID2);
        bSubmit = findViewById(R.id.buttonSubmit);
        ivRC = findViewById(R.id.imageViewUploadRC);
        ivID1 = findViewById(R.id.imageViewID1);
        ivID2 = findViewById(R.id.imageViewID2);
        cvThirdParty = findViewById(R.id.cardViewThirdParty);
        cvEstimatePremium = findViewById(R.id.cvEstimatePremium);

        llComprehensive = findViewById(R.id.linearLayoutComprehensive);
        tv75ccWithPA = findViewById(R.id.textView75ccWithPA);
        tv75ccWithoutPA = findViewById(R.id.textView75ccWithoutPA);
        tv76ccWithPA = findViewById(R.id.textView76ccWithPA);
        tv76ccWithoutPA = findViewById(R.id.textView76ccWithoutPA);
        tv151ccWithPA = findViewById(R.id.textView151ccWithPA);
        tv151ccWithoutPA = findViewById(R.id.textView151ccWithoutPA);
        tv350ccWithPA = findViewById(R.id.textView350ccWithPA);
        tv350ccWithoutPA = findViewById(R.id.textView350ccWithoutPA);

        insuranceService = new InsuranceService( getApplicationContext() );
    }

    void attachListeners() {
        tvRegistrationDate.setOnClickListener(this);
        actvSelectBike.setOnClickListener(this);
        tvDateOfBirth.setOnClickListener(this);
        bSubmit.setOnClickListener(this);
        bGenerateEstimate.setOnClickListener(this);
        bUploadRC.setOnClickListener(this);
        bUploadID1.setOnClickListener(this);
        bUploadID2.setOnClickListener(this);
        bSubmit.setOnClickListener(this);
        // Third party shows the fixed price card and hides the comprehensive layout; unchecked
        // does the reverse.
        rbThirdParty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( isChecked ) {
                    cvThirdParty.setVisibility(View.VISIBLE);
                    llComprehensive.setVisibility(View.GONE);

                }
                else
                {
                    cvThirdParty.setVisibility(View.GONE);
                    llComprehensive.setVisibility(View.VISIBLE);
                }
            }
        });

        // Adding a TextChange Listener
        // to call a method whenever there is some change on the EditText field.
        actvSelectBike.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only fetch suggestions for text that is neither the selected bike nor an already known bike.
                if ((selectedBike == null || !selectedBike.equals(s.toString())) && !TextUtils.isEmpty(s) && !bikeMap.containsKey(s.toString())) {
                    // Example: typing "Pu", with no selection and no such name in bikeMap, starts
                    // a search, while text that equals a picked or listed name does not.
                    if (NetworkState.isConnected(NewInsuranceActivity.this) == true) {
                        // Closes the old suggestions while the new search is running.
                        actvSelectBike.dismissDropDown();

                        // The search URL is built from the typed text and 10; a null URL skips the
                        // search silently.
                        String url = Constants.Url.getHdfcBikesUrl(s.toString(), 10);
                        if( url != null )
                            new FetchBikeModels(url, NewInsuranceActivity.this).execute();
                    } else {
                        Toast.makeText(NewInsuranceActivity.this, R.string.please_check_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        actvSelectBike.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IoUtil.hideKeyBoard(actvSelectBike, NewInsuranceActivity.this);
                // This is the only place selectedBike is assigned, so the picked text becomes the
                // key looked up in bikeMap.
                selectedBike = actvSelectBike.getText().toString();
                pbLoading.setVisibility(View.GONE);
            }
        });
    }

    void assign() {
        // Runs after attachListeners, so if this changes the checked state the listener sets the
        // card and layout visibility to match.
        rbThirdParty.setChecked(true);

        // Setting the number of characters needed to trigger a search of names.
        actvSelectBike.setThreshold(1);

        // Setting the adapter that contains the data to the Auto Complete text field.
        actvSelectBike.setAdapter(mAdapter);

        rvPremium.setHasFixedSize(true);
        rvPremium.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSubmit:
                // A null object means validation already showed its own error or dialog, so
                // nothing is posted.
                JSONObject jo = validateAndPrepareObj();
                if(jo != null)
                    new PostInsuranceTask(jo, this).execute();
                break;

            case R.id.textViewDateOfBirth:
                tvDateOfBirth.setError(null);
                DateUtil.showDatePickerDialog(tvDateOfBirth, this);
                break;

            case R.id.textViewRegistrationDate:
                tvRegistrationDate.setError(null);
                DateUtil.showDatePickerDialog(tvRegistrationDate, this);
                break;

            case R.id.buttonGenerateEstimate:
                // The date view still showing the placeholder text means no date has been chosen.
                if(tvRegistrationDate.getText().toString().equals(getString(R.string.select_date))) {
                    tvRegistrationDate.requestFocus();
                    tvRegistrationDate.setError(getString(R.string.select_date));
                    return;
                }

                if(selectedBike == null || !bikeMap.containsKey(selectedBike) ) {
                    actvSelectBike.requestFocus();
                    actvSelectBike.setError(getString(R.string.select_bike));
                    return;
                }

                // The registration date is parsed as dd-MM-yyyy into milliseconds and divided by
                // 1000, so 1,500,000,000,000 ms is sent as 1,500,000,000 seconds.
                String generateEstimatURL = Constants.Url.getGenerateEstimateUrl(
                        bikeMap.get(selectedBike).longValue(),
                        DateUtil.strToMillis(tvRegistrationDate.getText().toString(), "dd-MM-yyyy")/1000L);
                new GenerateEstimate( generateEstimatURL, this ).execute();

                break;

            case R.id.buttonUploadRC:
                // The picker dialog opens only when this check returns true; otherwise the click
                // does nothing here.
                if( IoUtil.checkCameraAndStoragePermissions( this ) ) {
                    showFilePickerDialog("Add RC", RC_CAMERA);
                }
                break;

            case R.id.buttonUploadID1:
                if( IoUtil.checkCameraAndStoragePermissions( this ) ) {
                    showFilePickerDialog("Add ID1", ID1_CAMERA);
                }
                break;

            case R.id.buttonUploadID2:
                if( IoUtil.checkCameraAndStoragePermissions( this ) ) {
                    showFilePickerDialog("Add ID2", ID2_CAMERA);
                }
                break;
        }
    }

    /**
     * Validates and prepares a JSONObject from the details entered in the registration form.
     * @return JSONObject if successfully prepared, null if the form has invalid or incomplete entries.
     * */
    private JSONObject validateAndPrepareObj() {
        // Checks run in a fixed order: policy type, email, mobile, registration number with
        // documents, date of birth. Because email and mobile are nested, only the first of those
        // errors is shown; later failures return null or null out obj.
        JSONObject obj = new JSONObject();

        try {
            if ( rbThirdParty.isChecked() )
                obj.put("isComprehensive", false);
            else
            {
                obj.put("isComprehensive", true);
                // A comprehensive policy needs an estimate to have been generated; without one,
                // focus moves to the bike field and null is returned, with no message.
                if ( premiumAdapter == null ) {
                    actvSelectBike.requestFocus();
                    return null;
                }
                else
                    obj.put("idv", premiumAdapter.getSelectedPremium().getIdv());
            }

            if (etEmail.getText().toString().trim().isEmpty()) {
                obj = null;
                showEditTextError(etEmail, getString(R.string.enter_email));
            } else if (!ValidationUtil.isValidEmail( etEmail.getText().toString().trim() )) {
                obj = null;
                showEditTextError(etEmail, getString(R.string.enter_valid_email));
            } else {
                obj.put("email", etEmail.getText().toString().trim());
                if (etMobileNumber.getText().toString().trim().isEmpty()) {
                    obj = null;
                    showEditTextError(etMobileNumber, getString(R.string.enter_mobile_number));
                } else if (etMobileNumber.getText().toString().length() != 10) {
                    obj = null;
                    showEditTextError(etMobileNumber, getString(R.string.please_enter_a_valid_mobile_number));
                } else {
                    obj.put("mobileNo", etMobileNumber.getText().toString().trim());

                    // Document rule: without a registration number an RC photo is required; with
                    // one, the number must validate and either RC or ID1 must exist. Example: a
                    // valid number with only ID2 chosen shows the RC-or-ID1 dialog and returns
                    // null.
                    if (etRegistrationNumber.getText().toString().trim().isEmpty()) {
                        // Either RC or registration number with id1 should be provided.
                        if (fileRC == null) {
                            showDialogOk(getString(R.string.select_rc_or_registration_number_and_id1), false, true, null);
                            return null;
                        }
                    } else {
                        if (!ValidationUtil.isValidRegNumber(etRegistrationNumber.getText().toString().trim())) {
                            showEditTextError(etRegistrationNumber, getString(R.string.enter_valid_registration_number));
                            return null;
                        } else if ( fileRC == null && fileID1 == null ) {
                            showDialogOk(getString(R.string.select_rc_or_id1), false, true, null);
                            return null;
                        }
                        else
                            obj.put("regNo", etRegistrationNumber.getText().toString().trim().toUpperCase());
                    }

                    if (tvDateOfBirth.getText().toString().equals(getString(R.string.select_date))) {
                        obj = null;
                        showEditTextError(tvDateOfBirth, getString(R.string.enter_dob));
                    } else {
                        // Date of birth is sent in milliseconds, unlike the estimate URL, which
                        // takes seconds.
                        obj.put("dob", DateUtil.strToMillis( tvDateOfBirth.getText().toString(), "dd-MM-yyyy" ));
                    }


                }
            }
        }
        catch ( JSONException ex )
        {
            // A JSON put failure is reported to the caller the same way as a validation failure,
            // as null.
            obj = null;
        }

        return obj;
    }

    /**
     * Marks the field with the message and moves focus to it.
     */
    public void showEditTextError(TextView textView, String error) {
        textView.setError(error);
        textView.requestFocus();
    }

    void showFilePickerDialog(String title, final int responseCode) {
        // The chosen item is matched by its text, not by its index, so the three labels must stay
        // distinct.
        final String[] items = {getString(R.string.take_a_photo), getString(R.string.choose_from_gallery), getString(R.string.cancel)};

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selType) {
                if (items[selType].equals(getString(R.string.take_a_photo))) {
                    // Take a photo using camera

                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // A second-resolution timestamp gives each capture its own file name.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                    switch ( responseCode ) {

                        case RC_CAMERA:
                            // The slot is overwritten before the camera returns; onActivityResult
                            // restores the last accepted file from the fragment if the capture is
                            // cancelled.
                            fileRC = new File(ImageUtil.getRCImagesDir(), "RC_" + timeStamp + ".jpg");
                            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileRC));
                            startActivityForResult(i, RC_CAMERA);
                            break;

                        case ID1_CAMERA:
                            fileID1 = new File(ImageUtil.getIDImagesDir(), "ID1_" + timeStamp + ".jpg");
                            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileID1));
                            startActivityForResult(i, ID1_CAMERA);
                            break;

                        case ID2_CAMERA:
                            fileID2 = new File(ImageUtil.getIDImagesDir(), "ID2_" + timeStamp + ".jpg");
                            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileID2));
                            startActivityForResult(i, ID2_CAMERA);
                            break;

                    }
                } else if (items[selType].equals(getString(R.string.choose_from_gallery))) {
                    // Choose image from gallery
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    // Example: for ID1 the code is 104, so the gallery result arrives as 105,
                    // which is ID1_GALLERY.
                    startActivityForResult(i, responseCode + 1);
                } else {
                    dialog.dismiss();
                }
            }
        });

        alert.show();
    }

    /**
     * Finds the fragment by tag. On recreation it restores the three files and redraws them; on a
     * first start it creates the fragment and adds it under that tag.
     */
    void handleOrientationChange() {
        retainedFragment = (RetainedFragment)getSupportFragmentManager().findFragmentByTag("Retained fragment");
        if ( retainedFragment != null ) {
            fileRC = retainedFragment.getRCFile();
            fileID1 = retainedFragment.getId1File();
            fileID2 = retainedFragment.getId2File();
            // Calling setImages with all flags is harmless for empty slots because each slot
            // checks for null.
            if ( fileRC != null || fileID1 != null || fileID2 != null )
                setImages( true, true, true );
        }
        else
        {
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Retained fragment").commit();
        }
    }

    /**
     * Each flag selects a slot to redraw. A slot is skipped when its file is null or its MIME type
     * is not an accepted image type, and the bitmap is scaled to 240 by 400 pixels without
     * filtering.
     */
    void setImages( boolean fromFileRC, boolean fromFileID1, boolean fromFileID2 ) {
        // Only files with an image mime type are previewed.
        if ( fromFileRC == true && fileRC != null && ValidationUtil.isValidImageType(FileUtil.getMimeType(fileRC.getAbsolutePath())) ) {
            ivRC.setImageBitmap(Bitmap.createScaledBitmap(ImageUtil.getBitmap(fileRC.getAbsolutePath()), 240, 400, false));
            ivRC.setVisibility( View.VISIBLE );
            tvRC.setVisibility(View.GONE);
        }

        if ( fromFileID1 == true && fileID1 != null && ValidationUtil.isValidImageType(FileUtil.getMimeType(fileID1.getAbsolutePath())) ) {
            ivID1.setImageBitmap(Bitmap.createScaledBitmap(ImageUtil.getBitmap(fileID1.getAbsolutePath()), 240, 400, false));
            ivID1.setVisibility( View.VISIBLE );
            tvID1.setVisibility(View.GONE);
        }

        if ( fromFileID2 == true && fileID2 != null && ValidationUtil.isValidImageType(FileUtil.getMimeType(fileID2.getAbsolutePath())) ) {
            ivID2.setImageBitmap(Bitmap.createScaledBitmap(ImageUtil.getBitmap(fileID2.getAbsolutePath()), 240, 400, false));
            ivID2.setVisibility( View.VISIBLE );
            tvID2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fragment is removed only when the activity is really finishing, so it outlives a
        // rotation and keeps the files.
        if ( isFinishing() )
            getSupportFragmentManager().beginTransaction().remove(retainedFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( resultCode == RESULT_OK ) {
            switch (requestCode) {
                // The three camera codes fall through to one branch that redraws every slot and
                // then saves all three files as accepted.
                case RC_CAMERA:

                case ID1_CAMERA:

                case ID2_CAMERA:
                    try {
                        // If the captured file cannot be read, the bitmap load or scaling throws
                        // and the user is asked to try again; the fragment then keeps the previous
                        // files.
                        setImages(true, true, true);
                        // Files saved in the fragment are the ones the cancel branch below
                        // restores.
                        retainedFragment.setData(fileRC, fileID1, fileID2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showDialogOk(getString(R.string.file_could_not_be_generated_try_again), false, false, null);
                    }
                    break;

                case RC_GALLERY:
                    try {
                        // The picked content URI is resolved to a file path; any failure is only
                        // logged and fileRC keeps its earlier value.
                        fileRC = new File(FileUtil.galleryImageFilePath(data.getData(), this));
                        setImages(true, false, false);
                        retainedFragment.setData(fileRC, fileID1, fileID2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case ID1_GALLERY:
                    try {
                        fileID1 = new File(FileUtil.galleryImageFilePath(data.getData(), this));
                        setImages(false, true, false);
                        retainedFragment.setData(fileRC, fileID1, fileID2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case ID2_GALLERY:
                    try {
                        fileID2 = new File(FileUtil.galleryImageFilePath(data.getData(), this));
                        setImages(false, false, true );
                        retainedFragment.setData(fileRC, fileID1, fileID2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
        else
        {
            // a cancelled camera or pick keeps the files chosen before
            fileRC = retainedFragment.getRCFile();
            fileID1 = retainedFragment.getId1File();
            fileID2 = retainedFragment.getId2File();
        }
    }

    /**
     * Copies eight price keys into the eight table cells in the order written. The first missing
     * key throws, leaving the later cells unchanged, and the error is only logged.
     */
    void populatePremiumTable( JSONObject json ) {
        try {
            tv75ccWithPA.setText(json.getString("lessThan75WithPa"));
            tv75ccWithoutPA.setText(json.getString("lessThan75WithoutPa"));
            tv76ccWithPA.setText(json.getString("lessThan150WithPa"));
            tv76ccWithoutPA.setText(json.getString("lessThan150WithoutPa"));
            tv151ccWithPA.setText(json.getString("lessThan350WithPa"));
            tv151ccWithoutPA.setText(json.getString("lessThan350WithoutPa"));
            tv350ccWithPA.setText(json.getString("greaterThan350WithPa"));
            tv350ccWithoutPA.setText(json.getString("greaterThan350WithoutPa"));
        }
        catch ( JSONException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the submitted request locally so its documents can be uploaded in the background.
     * @param id id of the insurance request returned by the server
     */
    private void syncDetails( long id ) {
        // Each document slot is stored as PENDING with its path when a file exists, and as NA with
        // a null path otherwise. Example: with only an RC photo, RC is PENDING and ID1 and ID2 are
        // NA.
        Insurance insurance = new Insurance();
        insurance.setId( id );
        insurance.setRegNo( etRegistrationNumber.getText().toString().trim().toUpperCase() );
        insurance.setPreviousInsurancePhotoPath( null );
        insurance.setPreviousInsuranceUploadStatus( null );

        if( fileRC == null ) {
            insurance.setRCUploadstatus(InsuranceStatusDb.NA.toString());
            insurance.setPhotoRCPath( null );
        }
        else {
            insurance.setRCUploadstatus(InsuranceStatusDb.PENDING.toString());
            insurance.setPhotoRCPath( fileRC.getAbsolutePath() );
        }

        if( fileID1 == null ) {
            insurance.setId1Status(InsuranceStatusDb.NA.toString());
            insurance.setId1Path( null );
        }
        else {
            insurance.setId1Status(InsuranceStatusDb.PENDING.toString());
            insurance.setId1Path( fileID1.getAbsolutePath() );
        }

        if( fileID2 == null ) {
            insurance.setId2Status(InsuranceStatusDb.NA.toString());
            insurance.setId2Path( null );
        }
        else {
            insurance.setId2Status(InsuranceStatusDb.PENDING.toString());
            insurance.setId2Path( fileID2.getAbsolutePath() );
        }

        insurance.setLastUpdated( System.currentTimeMillis() );
        // The record carries the current time as lastUpdated and is handed to InsuranceService.
        insuranceService.sync( insurance );
    }
}
