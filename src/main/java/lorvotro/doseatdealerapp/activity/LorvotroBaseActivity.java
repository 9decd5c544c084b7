/*
 * Base activity for the app's screens. Subclasses set its public flags before calling
 * super.onCreate, which then applies the saved language, status bar, action bar and back button,
 * restores singletons passed as intent extras, and creates the shared progress dialog. It provides
 * a shared options menu (home, logout, profile, password, sync, settings), logout on app version
 * change, several alert helpers, permission helpers, string-to-resource localisation and view-tree
 * utilities. The sync menu item runs three server fetches in a chain, where each one starts the
 * next only after it succeeds.
 */
package lorvotro.doseatdealerapp.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.background.AuctionSync;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.ChangePasswordFragment;
import lorvotro.service.BikeModelService;
import lorvotro.service.CertificationCategoryService;
import lorvotro.service.CertificationParamService;
import lorvotro.service.LastUpdatedService;
import lorvotro.service.PhotoAngleService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.singleton.SettingsSingleton;
import lorvotro.util.SharedPrefConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class LorvotroBaseActivity extends AppCompatActivity {

    public ParamContextSingleton paramContext;
    public static final String LORVOTRO_PREFERENCES = "LorvotroPreferences";
    public static final String VERSION_CODE = "versionCode";
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 101;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 102;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 103;

    /**
     * These flags are read only inside onCreate and onRestart, so a subclass must assign them
     * before super.onCreate, or they keep these defaults.
     */
    public boolean showDefaultTtile = true;
    public boolean showBackBtn = true;
    public boolean showMenu = true;
    public boolean reloadOnRestart = true;
    public boolean showActionBar = true;
    public boolean showStatusBar = true;
    /**
     * Set true by showProgressDialog and false by dismissProgressDialog.
     */
    boolean isProcessing = false;
    /**
     * Created at the end of onCreate, so the progress-dialog helpers must not be called before
     * that.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration config = new Configuration(getResources().getConfiguration());
        // The locale is changed on the resources before any setContentView, so layouts and
        // getString calls made afterwards resolve in the saved language.
        config.locale = new Locale(SettingsSingleton.getInstance(getFilesDir()).getLanguageCode());

        // Update the config
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        if(showStatusBar) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        if(showActionBar == true) {
            // When showDefaultTtile is true, the action bar shows only the custom_title_bar view.
            // DISPLAY_SHOW_CUSTOM replaces all display options, so the standard title is hidden.
            if (showDefaultTtile) {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getSupportActionBar().setCustomView(R.layout.custom_title_bar);

            }
        } else {
            getSupportActionBar().hide();
        }
        // This call runs before the intent extras are checked, so a serialized AuthTokenSingleton
        // in the extras replaces whatever was obtained here.
        AuthTokenSingleton.getInstance(getFilesDir());
        // restore object from bundle
        // check for error in previous activity
        Intent intent = getIntent();
        if(intent.hasExtra("ParamContextObj"))
            ParamContextSingleton.setInstance((ParamContextSingleton) intent.getSerializableExtra("ParamContextObj"));
        if(intent.hasExtra("AuthTokenObj"))
            AuthTokenSingleton.setInstance((AuthTokenSingleton) intent.getSerializableExtra("AuthTokenObj"));
        // This extra marks a screen relaunched after an error. The alert is informational, and the
        // AuctionSync service is started again from the application context.
        if(intent.hasExtra("isExceptionOccurred")){
            new AlertDialog.Builder(this).setTitle("Exception Alert")
                    .setMessage("Internal error occurred while performing operation, please try later.")
                    .setCancelable(false).setPositiveButton("OK",null).show();
            Context context = getApplicationContext();
            Intent bikeSyncIntent = new Intent(context, AuctionSync.class);
            context.startService(bikeSyncIntent);
        }
        // Subclasses call setContentView again after super.onCreate, which replaces this base
        // layout.
        setContentView(R.layout.activity_lorvotro_base);
        // Read after the restore above, so it points to the instance from the extras when one was
        // passed.
        paramContext = ParamContextSingleton.getInstance();
        if(showBackBtn == true) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        dialog = new ProgressDialog(this);
    }

    /*
    *  Create menu & inflate xml file
    * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showMenu) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        }
        // Returns true even when showMenu is false, so the menu is still displayed, just without
        // main_menu's items.
        return true;
    }

    /*
    *  Menu Item Selected
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                // Every other item goes to menuSelect first; the superclass result is then
                // returned, so menuSelect's actions do not control whether the event counts as
                // consumed.
                menuSelect(item);
                return super.onOptionsItemSelected(item);
        }
    }

    public void menuSelect(MenuItem item) {
        Class activityClass = null;
        boolean isClearTop = false;
        switch (item.getItemId()) {
            case R.id.menu_home:
                activityClass = DashboardActivity.class;
                isClearTop = true;
                break;
            case R.id.menu_logout:
                // When a sync is running, the logout is deferred to the confirmation dialog.
                // Returning here skips the shared startActivity call below.
                if(paramContext.isSyncing()) {
                    showLogoutConfirmAlert();
                    return;
                } else {
                    logout();
                }
                break;
            case R.id.menu_profile:
                // Profile is started from this activity with no flags, so it is pushed on the
                // current task, unlike the screens started through startActivity(Class, boolean).
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_change_password:
                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                changePasswordFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentWithTitle);
                changePasswordFragment.show(getSupportFragmentManager(), "change password fragment");
                break;
            case R.id.menu_sync:
                // Starts the chain models → photo angles → certification categories; see the inner
                // classes below.
                new SyncModelsAndVariants(this).execute();
                break;
            case R.id.menu_settings:
                // Settings opens without clearing the task, whereas home clears it.
                activityClass = SettingsActivity.class;
                break;
        }
        if(activityClass != null) {
            startActivity(activityClass, isClearTop);
        }
    }

    //override this method to reload on restart
    @Override
    public void onRestart() {
        super.onRestart();
        // Reload this activity by default
        if(reloadOnRestart)
            reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currVersionCode = pInfo.versionCode;

            SharedPreferences sharedPreferences = getSharedPreferences(LORVOTRO_PREFERENCES, Context.MODE_PRIVATE );
            int prevVersionCode = sharedPreferences.getInt(VERSION_CODE, 0);
            // A stored value of 0 means no version was recorded yet. For example, with stored 5
            // and installed 6, 6 is saved and the user is logged out. On first run, stored 0 and
            // installed 6 saves 6 without a logout.
            if(prevVersionCode != currVersionCode){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(VERSION_CODE, currVersionCode);
                // commit writes synchronously, so the new code is stored before logout starts the
                // login screen.
                editor.commit();
                if(prevVersionCode > 0)
                    logout();
            }
        }
        catch (Exception e) {
            // A failure to read package info or preferences is only printed; the version check is
            // skipped for this resume.
            e.printStackTrace();
        }
    }

    /**
     * Clears the token and parameter context, overwrites the stored "fcm token" preference, then
     * opens LoginActivity with the task cleared, so back cannot return to the signed-in screens.
     */
    public void logout() {
        AuthTokenSingleton.getInstance().expireToken();
        ParamContextSingleton.getInstance().reset();
        SharedPrefConnector.putString(getApplicationContext(), "fcm token", "");
        startActivity(LoginActivity.class, true);
    }

    /**
     * Starts the activity from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
     * always added. FLAG_ACTIVITY_CLEAR_TASK, used together with it, first removes every activity
     * in the existing task.
     */
    public void startActivity(Class activityClass, boolean isClearTop) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, activityClass);
        if(isClearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * finish comes before startActivity, and the same intent is reused, so its extras are
     * delivered again and onCreate runs afresh. The crash handler's extras are dropped first: the
     * error was already shown, and the live singletons are newer than the ones it saved.
     */
    public void reload() {
        Intent intent = getIntent();
        intent.removeExtra("isExceptionOccurred");
        intent.removeExtra("ParamContextObj");
        intent.removeExtra("AuthTokenObj");
        finish();
        startActivity(intent);
   }

    public void showProgressDialog(String msg){
        isProcessing = true;
        dialog.setMessage(msg);
        // The dialog can't be dismissed by touch or back, so every show must be paired with
        // dismissProgressDialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showProgressDialog(){
        // The label goes through toLocaleStr: "Processing" is looked up as resource name
        // "processing", and the English word is kept if there is no such string.
        showProgressDialog(toLocaleStr("Processing") +"...");
    }

    public void dismissProgressDialog(){
        dialog.dismiss();
        isProcessing = false;
    }

    public void showDialogOk(String message, boolean shouldShowCancel, boolean isCancelable, DialogInterface.OnClickListener listener){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setCancelable(isCancelable);
        adb.setPositiveButton("OK", listener);
        if(shouldShowCancel){
            // A null listener on Cancel still closes the dialog; only OK runs the caller's
            // listener.
            adb.setNegativeButton("Cancel", null);
        }
        adb.show();
    }

    public void showApiCallErrorAlert(String appendMsg){
        new AlertDialog.Builder(this)
                .setTitle("").setMessage("Error: " + appendMsg).setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).create().show();
    }

    /**
     * Same alert as the one-argument form, except that the "Error: " prefix appears only when
     * showErrorLabel is true.
     */
    public void showApiCallErrorAlert(boolean showErrorLabel, String appendMsg){
        String errorLabel = "";
        if(showErrorLabel){
            errorLabel = "Error: ";
        }
        new AlertDialog.Builder(this)
                .setTitle("").setMessage(errorLabel + appendMsg).setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).create().show();
    }

    /**
     * Not cancelable, so the only way out is OK, which logs the user out.
     */
    public void showSessionExpiredAlert(){
        new AlertDialog.Builder(this).setTitle("Session Expired")
                .setMessage("Your session has expired, please login again.").setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }).create().show();
    }

    public void showLogoutConfirmAlert(){
        new AlertDialog.Builder(this).setTitle("Abort Auction data sync?")
                .setMessage("One or more bikes are still being synced for auctions, and will be aborted if you logout. Are you sure you want to logout?")
                .setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).create().show();
    }

    /**
     * Shows only the first message plus a count of the rest. For example, three errors show
     * errors[0] followed by "\n..and 2 more error(s)". An empty list shows nothing.
     */
    public void displayErrors(List<String> errors) {
        int numOfErrors = errors.size();
        if (numOfErrors > 0) {
            String toastStr = errors.get(0);
            if (numOfErrors > 1) {
                toastStr +=  "\n..and " + (numOfErrors - 1) + " more error(s)";
            }
            Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
        }
    }

    public boolean checkPermissionForExternalStorage() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public boolean checkPermissionForCamera() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void requestPermissionForExternalStorage() {
        // When the platform says a rationale should be shown, only a toast appears and no
        // permission request is made in that call.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "External Storage permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestPermissionForCamera() {
        // Same rule as the storage request: the rationale case only shows a toast.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Toast.makeText(this, "Camera permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    //translate the string to locale
    public String toLocaleStr(String str) {
        // Builds a string resource name from the text. Each character is lowercased and anything
        // other than an ASCII letter or digit becomes "_". A leading digit gets an extra "_"
        // prefix, and runs of underscores collapse to one. For example, "2 Wheeler" becomes
        // "_2_wheeler". The text needs at least one character, because its first character is read
        // before the try.
        StringBuilder sb = new StringBuilder();
        if ( ("" + str.charAt(0)).matches("[0-9]")) {
            sb.append("_");
        }
        for (int i=0; i<str.length(); i++) {
            String charAsStr = ("" + str.charAt(i)).toLowerCase();
            if (charAsStr.matches("[A-Za-z0-9]+")) {
                sb.append(charAsStr);
            } else {
                sb.append("_");
            }
        }
        String resName = sb.toString().replaceAll("_{2,}", "_");
        String result = str;
        try {

            // getIdentifier returns 0 when no such string exists. getString(0) then throws, and
            // the catch keeps the original text as the result.
            int resId = getResources().getIdentifier(resName, "string", getPackageName());
            result = getString(resId);
        } catch(Exception ex) { }
        return result;
    }

    //translate the string to locale
    public String[] toLocaleStr(String[] strArray, int[] selectedIndices) {
        String[] result = new String[strArray.length];
        for (int i=0; i<strArray.length; i++) {
            String str = strArray[i];
            // A null selectedIndices translates every entry. Otherwise binarySearch needs the
            // indices sorted ascending. For example, {0,2} on three items translates items 0 and 2
            // and copies item 1 as is.
            boolean isInSelected = selectedIndices == null ||
                    (Arrays.binarySearch(selectedIndices, i) >= 0);
            if (isInSelected) {
                str = toLocaleStr(str);
            }
            result[i] = str;
        }
        return result;
    }

    protected void setSpinnerValue(Spinner spinner, String value) {
        int index = 0;
        SpinnerAdapter adapter = spinner.getAdapter();
        // The search starts at position 1, so position 0 is never matched and is the fallback when
        // no item matches. Each item is cast to String, and the first case-insensitive match wins.
        for (int i = 1, count = adapter.getCount(); i < count; i++) {
            String valueInList = (String)adapter.getItem(i);
            if (valueInList.equalsIgnoreCase(value)) {
                index = i;
                break;
            }
        }
        spinner.setSelection(index);
    }

    /**
     * Returns the root and all its descendants in breadth-first order, using a plain list as the
     * queue. For example, a root with children A (which contains B) and C yields [root, A, C, B].
     */
    protected List<View> getAllChildrenBFS(View v) {
        List<View> visited = new ArrayList<View>();
        List<View> unvisited = new ArrayList<View>();
        unvisited.add(v);

        while (!unvisited.isEmpty()) {
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup)) {
                continue;
            }

            ViewGroup group = (ViewGroup) child;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++) {
                unvisited.add(group.getChildAt(i));
            }
        }

        return visited;
    }

    protected void disableAllViews(ViewGroup viewGroup, List<Integer> widgetIdExceptions) {
        List<View> views = getAllChildrenBFS(viewGroup);
        for(View v: views) {
            // An excepted id skips only that view. Its descendants are separate entries in the
            // flat list, so they are still disabled unless their own ids are listed.
            if (widgetIdExceptions != null && !widgetIdExceptions.isEmpty() &&
                    widgetIdExceptions.contains(v.getId())) {
                continue;
            }

            // Focus, click and enabled state are all cleared so the view rejects both touch and
            // keyboard input.
            v.setFocusable(false);
            v.setClickable(false);
            v.setEnabled(false);
        }
    }

    protected void disableAllViews(ViewGroup viewGroup) {
        disableAllViews(viewGroup, null);
    }

    /**
     * First step of the sync chain. It stores the bike models and variants, records the
     * "models-dump" time, and then starts SyncPhotoAngles. If the sync call throws, neither the
     * timestamp nor the next step runs.
     */
    class SyncModelsAndVariants extends GetDataFromServer {
        SyncModelsAndVariants(LorvotroBaseActivity  baseActivity) {
            super("http://api.example:8080/bikes/dump", baseActivity);
            // Set to false in the first two steps. SyncCertificationCategories leaves the
            // superclass value unchanged.
            shouldDissmissProgress = false;
        }

        @Override
        protected void onSuccess() throws Exception {
            BikeModelService bikeModelService  = new BikeModelService(getApplicationContext());
            bikeModelService.syncModelsAndVarients(this.getAsJsonArray(), LorvotroBaseActivity.this);
            LastUpdatedService lastUpdatedService = new LastUpdatedService(getApplicationContext());
            lastUpdatedService.updateTime("models-dump");
            new SyncPhotoAngles(LorvotroBaseActivity.this).execute();
        }

        @Override
        protected void onError() {
            // A failure at any step shows this dialog and ends the chain, so later steps are not
            // fetched.
            showDialogOk(getString(R.string.sync_failed_please_try_again_later), false, true, null);
        }
    }

    /**
     * Second step of the chain. It syncs photo angles, records "photo-angles-dump", and then
     * starts the certification step.
     */
    class SyncPhotoAngles extends GetDataFromServer {
        SyncPhotoAngles(LorvotroBaseActivity baseActivity) {
            super("http://api.example:8080/photoangles/auctions", baseActivity);
            shouldDissmissProgress = false;
        }

        @Override
        protected void onSuccess() throws Exception {
            PhotoAngleService photoAngleService = new PhotoAngleService(getApplicationContext());
            photoAngleService.sync(this.getAsJsonArray());
            LastUpdatedService lastUpdatedService = new LastUpdatedService(getApplicationContext());
            lastUpdatedService.updateTime("photo-angles-dump");
            new SyncCertificationCategories(LorvotroBaseActivity.this).execute();
        }

        @Override
        protected void onError() {
            showDialogOk(getString(R.string.sync_failed_please_try_again_later), false, true, null);
        }
    }

    /**
     * Last step of the chain. It is the only one that reports success to the user.
     */
    class SyncCertificationCategories extends GetDataFromServer {
        SyncCertificationCategories(LorvotroBaseActivity baseActivity) {
            super("http://api.example:8080/certificationparams/auctions", baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            CertificationCategoryService certificationCategoryService = new CertificationCategoryService(getApplicationContext());
            CertificationParamService certificationParamService = new CertificationParamService(getApplicationContext());
            // The "params" and "damagedList" arrays go through the same two services. The boolean
            // passed to syncParams (true, then false) is the only thing that tells the two sets
            // apart.
            JSONArray jArray = this.getAsJsonObj().getJSONArray("params");
            certificationCategoryService.syncCategories(jArray);
            certificationParamService.syncParams(jArray, true, getApplicationContext());

            jArray = this.getAsJsonObj().getJSONArray("damagedList");
            certificationCategoryService.syncCategories(jArray);
            certificationParamService.syncParams(jArray, false, getApplicationContext());

            LastUpdatedService lastUpdatedService = new LastUpdatedService(LorvotroBaseActivity.this);
            lastUpdatedService.updateTime("categories-dump");

            // Shown only after both arrays are stored and "categories-dump" is recorded, so it
            // confirms that the whole chain completed.
            showDialogOk(getString(R.string.sync_successful_database_up_to_date), false, true, null);
        }

        @Override
        protected void onError() {
            showDialogOk(getString(R.string.sync_failed_please_try_again_later), false, true, null);
        }
    }
}
