/*
 * Robolectric tests that run the account jobs J1 to J10 from the app's screens against a stub
 * server, then the rules those jobs rest on: form checks on login, registration and change
 * password, dashboard tiles by role, and server calls closing their progress dialog. Before each
 * test the stub server is started if needed, the auth and context singletons are cleared and
 * coarse location is granted; after it the language setting goes back to English. Screens are
 * driven by setting text on views, clicking views found by their text, and building the options
 * menu by hand; asynchronous server answers are awaited by polling with waitUntil. Shared
 * singletons carry the login between calls, so tests that need a user call login first.
 */
package lorvotro.doseatdealerapp.activity;

import static lorvotro.TestSupport.BANK_MOBILE;
import static lorvotro.TestSupport.BANK_PASSWORD;
import static lorvotro.TestSupport.DEALER_MOBILE;
import static lorvotro.TestSupport.DEALER_PASSWORD;
import static lorvotro.TestSupport.deviceLocation;
import static lorvotro.TestSupport.login;
import static lorvotro.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.apiclient.PostDataToServer;
import lorvotro.apiclient.PutDataToServer;
import lorvotro.background.AuctionSync;
import lorvotro.doseatdealerapp.R;
import lorvotro.service.BikeModelService;
import lorvotro.service.CertificationParamService;
import lorvotro.service.PhotoAngleService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.Constants;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.singleton.RequestQueueSingleton;
import lorvotro.singleton.SettingsSingleton;
import lorvotro.stubserver.StubServer;
import lorvotro.util.SharedPrefConnector;

/** Jobs J1 to J10, each run from the app's screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The application, kept for package, preference and started-activity checks.
     */
    Application app;

    @Before
    public void setUp() {
        // Clearing both singletons makes the next getInstance build them afresh, so no login or
        // stored context carries over from an earlier test.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        AuthTokenSingleton.setInstance(null);
        ParamContextSingleton.setInstance(null);
        // The dashboard reads the device location, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void backToEnglish() {
        // J8 switches to Hindi; without this reset later tests would see Hindi text.
        SettingsSingleton.getInstance(app.getFilesDir()).setLanguageCode("en"); // the singleton outlives the test
    }

    @Test
    public void j1StartShowsLoginOrGoesToDashboardWithStoredToken() throws Exception {
        // The launcher's intent, so the screen starts as it does when the app is opened.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(first.findViewById(R.id.mobileNumber));
        // With no stored token the login screen starts the AuctionSync service and stays put,
        // opening no other screen.
        assertEquals(AuctionSync.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(first).getNextStartedActivity());

        login(DEALER_MOBILE, DEALER_PASSWORD);
        AuthTokenSingleton.setInstance(null); // the token is read back from the files directory
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // With a token stored in the files directory, the login screen forwards straight to the
        // dashboard.
        assertStarted(DashboardActivity.class, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void j2LogInWithMobileNumberAndKeepTheId() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        type(activity, R.id.mobileNumber, DEALER_MOBILE);
        type(activity, R.id.password, DEALER_PASSWORD);
        click(activity, R.string.login);
        // The login runs through server calls, so the started dashboard is awaited rather than
        // read at once.
        assertStarted(DashboardActivity.class, waitForActivity(activity));
        AuthTokenSingleton auth = AuthTokenSingleton.getInstance();
        assertFalse(auth.getToken().isEmpty());
        // The dealer account has both bike rights and may bid.
        assertTrue(auth.isUsedBikeDealer() && auth.isNewBikeDealer() && auth.isAllowedToBid());
        assertEquals("Ravi Motors", auth.getAgencyName());

        // Pausing and stopping the screen is what saves its fields.
        controller.pause().stop();
        // The Autosave preferences must not hold the password in any of their values.
        assertFalse(app.getSharedPreferences("Autosave", Context.MODE_PRIVATE).getAll().containsValue(DEALER_PASSWORD)); // the id only
        // After the token expires, a fresh login screen refills the mobile number from what was
        // saved.
        auth.expireToken();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(DEALER_MOBILE, text(again, R.id.mobileNumber));
    }

    @Test
    public void j3CallSupportFromLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the dial action and tel scheme are checked, not the number.
        activity.findViewById(R.id.tv_call_now).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }

    @Test
    public void j4RegisterWithStateAndCity() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.string.register);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertStarted(RegisterActivity.class, intent);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

        activity.findViewById(R.id.textViewTermsAndConditions).performClick();
        // The terms dialog's WebView is found by type; its URL must also answer 200 when fetched
        // directly.
        WebView terms = (WebView) findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("http://www.bikedealer.example/tnc-app.html", shadowOf(terms).getLastLoadedUrl());
        assertEquals(200, ((HttpURLConnection) new URL(shadowOf(terms).getLastLoadedUrl()).openConnection()).getResponseCode());
        ShadowDialog.getLatestDialog().dismiss();

        fillRegisterForm(activity, "9811100004", "new.dealer@example.com");
        ((TextView) activity.findViewById(R.id.checkboxNewBikes)).performClick();
        activity.findViewById(R.id.buttonSignUp).performClick();
        // Registration ends with a success dialog, and its OK closes the registration screen.
        waitUntil(() -> activity.getString(R.string.signup_successful).equals(dialogMessage()));
        pressOk();
        assertTrue(activity.isFinishing());

        // The new account logs in with the password fillRegisterForm types, and has only the
        // new-bikes right that was ticked.
        AuthTokenSingleton auth = login("9811100004", "secret1");
        assertEquals("New Dealer", auth.getName());
        assertEquals("New Motors", auth.getAgencyName());
        assertTrue(auth.isNewBikeDealer() && !auth.isUsedBikeDealer());
    }

    @Test
    public void j5DashboardChecksVersionAndRegistersPushToken() throws Exception {
        login(DEALER_MOBILE, DEALER_PASSWORD);
        // A low version name makes the dashboard's version check show the update dialog below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        // The dashboard copies the device location into ParamContextSingleton when it starts.
        deviceLocation(12.9716, 77.5946);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(12.9716, ParamContextSingleton.getInstance().getLatitude(), 0);
        assertEquals(77.5946, ParamContextSingleton.getInstance().getLongitude(), 0);

        String token = FirebaseInstanceId.getInstance().getToken();
        // The dashboard saves the push token under the "fcm token" preference; polled because it
        // is sent to the server first.
        waitUntil(() -> token.equals(SharedPrefConnector.getString(app, "fcm token", "")));
        waitUntil(() -> "New version of the app is available, please update the app.".equals(dialogMessage()));
        pressOk();
        // OK on the update dialog opens the store page of this package.
        assertEquals("market://details?id=lorvotro.doseatdealerapp", shadowOf(activity).getNextStartedActivity().getDataString());

        // tiles and screens are parallel arrays: the tile at index i must open the screen at index
        // i. The dealer has every right, so all eight tiles show.
        int[] tiles = {R.id.ll_pending_data, R.id.ll_sync_status, R.id.ll_my_auctions, R.id.ll_bid_now, R.id.ll_repo_auction,
                R.id.ll_insurance, R.id.ll_loans, R.id.ll_new_auction};
        Class<?>[] screens = {PendingDataActivity.class, SyncStatusActivity.class, MyAuctionsActivity.class, BidNowActivity.class,
                RepoBidNowActivity.class, InsuranceActivity.class, LoanActivity.class, AuctionBasicInfoActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(tiles[i]).getVisibility());
            assertTrue(activity.findViewById(tiles[i]).performClick());
            assertStarted(screens[i], waitForActivity(activity));
        }
    }

    @Test
    public void j6LogOutAsksFirstWhileASyncRuns() throws Exception {
        login(DEALER_MOBILE, DEALER_PASSWORD);
        DashboardActivity activity = dashboard();
        // Putting id 7 in the syncing list makes logout ask first; until OK, the token stays and
        // no screen starts.
        ParamContextSingleton.getInstance().addToSyncingList(7);
        clickMenu(activity, R.id.menu_logout);
        assertEquals("One or more bikes are still being synced for auctions, and will be aborted if you logout. Are you sure you want to logout?",
                dialogMessage());
        assertFalse(AuthTokenSingleton.getInstance().getToken().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        // OK clears the token and the syncing list and starts the login screen with
        // FLAG_ACTIVITY_CLEAR_TASK, so back cannot return to the dashboard.
        pressOk();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertStarted(LoginActivity.class, next);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(AuthTokenSingleton.getInstance().getToken().isEmpty());
        assertFalse(ParamContextSingleton.getInstance().isSyncing());
    }

    @Test
    public void j7ChangePasswordFromTheMenu() throws Exception {
        login(DEALER_MOBILE, DEALER_PASSWORD);
        DashboardActivity activity = dashboard();
        DialogFragment dialog = changePasswordDialog(activity);
        type(dialog, R.id.editTextOldPassword, DEALER_PASSWORD);
        type(dialog, R.id.editTextNewPassword, "dealer456");
        type(dialog, R.id.editTextReTypeNewPassword, "dealer456");
        // The finally block sets the password back so later tests can still log in with
        // DEALER_PASSWORD, even when an assertion fails.
        try {
            dialog.getDialog().findViewById(R.id.buttonConfirm).performClick();
            waitUntil(() -> activity.getString(R.string.password_changed_successfully).equals(dialogMessage()));
            pressOk();
            // After OK the change-password fragment is removed from the activity.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("change password fragment"));
            assertEquals("Ravi Kumar", login(DEALER_MOBILE, "dealer456").getName());
        } finally {
            restorePassword("dealer456", DEALER_PASSWORD);
        }
    }

    @Test
    public void j8ChangeLanguageShowsOnTheNextScreen() throws Exception {
        login(DEALER_MOBILE, DEALER_PASSWORD);
        DashboardActivity dashboard = dashboard();
        clickMenu(dashboard, R.id.menu_settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertStarted(SettingsActivity.class, intent);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Spinner language = settings.get().findViewById(R.id.language);
        assertEquals("English", language.getSelectedItem());
        // Index 1 is Hindi, as the checks below show; pausing and stopping the settings screen
        // saves the choice.
        language.setSelection(1);
        settings.pause().stop();

        DashboardActivity next = dashboard();
        // The next dashboard built shows the new-auction tile's label in Hindi, and a new settings
        // screen shows Hindi selected.
        assertEquals("नई नीलामी", ((TextView) ((ViewGroup) next.findViewById(R.id.ll_new_auction)).getChildAt(0)).getText().toString());
        assertEquals("Hindi", ((Spinner) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.language)).getSelectedItem());
    }

    @Test
    public void j9ViewProfileFromTheMenu() throws Exception {
        login(DEALER_MOBILE, DEALER_PASSWORD);
        DashboardActivity dealer = dashboard();
        clickMenu(dealer, R.id.menu_profile);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertStarted(ProfileActivity.class, intent);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals("Ravi Kumar", text(profile, R.id.tv_dealer_name));
        assertEquals("Ravi Motors", text(profile, R.id.tv_agency_name));

        // a bank user who logs in next sees none of the dealer's data
        clickMenu(dealer, R.id.menu_logout);
        login(BANK_MOBILE, BANK_PASSWORD);
        // Built without the menu's intent, so the profile shows whoever is logged in now; the bank
        // user has an empty agency name.
        ProfileActivity bank = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Priya Nair", text(bank, R.id.tv_dealer_name));
        assertEquals("", text(bank, R.id.tv_agency_name));
    }

    @Test
    public void j10SyncMasterDataFromTheMenu() throws Exception {
        login(DEALER_MOBILE, DEALER_PASSWORD);
        DashboardActivity activity = dashboard();
        // The menu sync reloads the master tables from the server; polled until the success dialog
        // appears.
        clickMenu(activity, R.id.menu_sync);
        waitUntil(() -> activity.getString(R.string.sync_successful_database_up_to_date).equals(dialogMessage()));
        assertEquals(5, new BikeModelService(app).getAll().length);
        assertEquals(5, new PhotoAngleService(app).getAll().length);
        // getAll(true) and getAll(false) give different counts, 5 and 3, from the same synced
        // table.
        assertEquals(5, new CertificationParamService(app).getAll(true).length);
        assertEquals(3, new CertificationParamService(app).getAll(false).length);
    }

    // ---- the rules the jobs rest on

    @Test
    public void loginFormChecksEachFieldThenTheServersAnswer() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each row holds the identifier, the password and the expected error. A five-digit number
        // fails as a mobile number, "dealer@" fails as an email, and an empty password is caught
        // last, so the checks run field by field.
        String[][] cases = {
                {"", "x", activity.getString(R.string.enter_mobile_number_or_email)},
                {"98765", "x", activity.getString(R.string.please_enter_a_valid_mobile_number)},
                {"dealer@", "x", activity.getString(R.string.enter_valid_email)},
                {"dealer@example.com", "", activity.getString(R.string.password_field_is_empty)}};
        for (String[] c : cases) {
            type(activity, R.id.mobileNumber, c[0]);
            type(activity, R.id.password, c[1]);
            click(activity, R.string.login);
            assertEquals(c[2], text(activity, R.id.error_msg));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.error_msg).getVisibility());
        }

        // The identifier field still holds the dealer's email from the last case, so only the
        // password is wrong and the server refuses the login.
        type(activity, R.id.password, "wrong");
        click(activity, R.string.login);
        waitUntil(() -> activity.getString(R.string.login_failed).equals(text(activity, R.id.error_msg)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An email works as the identifier too, and a successful login hides the error line.
        type(activity, R.id.mobileNumber, "bank@example.com");
        type(activity, R.id.password, BANK_PASSWORD);
        click(activity, R.string.login);
        assertStarted(DashboardActivity.class, waitForActivity(activity));
        assertTrue(AuthTokenSingleton.getInstance().isBankRole());
        assertEquals(View.GONE, activity.findViewById(R.id.error_msg).getVisibility());
    }

    @Test
    public void loginShowsAnErrorWhenTheRightsCallGetsNoAnswer() throws Exception {
        // Reflection swaps the Volley queue inside RequestQueueSingleton for one built here.
        Field field = RequestQueueSingleton.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        RequestQueueSingleton volley = RequestQueueSingleton.getInstance(app);
        Object appQueue = field.get(volley);
        // A HurlStack rewriter that returns null makes Volley fail that request, so only calls
        // whose URL ends in /dealer go unanswered.
        RequestQueue noRights = Volley.newRequestQueue(app, new HurlStack(url -> url.endsWith("/dealer") ? null : url)); // no answer
        field.set(volley, noRights);
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(activity, R.id.mobileNumber, DEALER_MOBILE);
            type(activity, R.id.password, DEALER_PASSWORD);
            click(activity, R.string.login);
            waitUntil(() -> activity.getString(R.string.unexpected_error_occured_while_performing_operation).equals(text(activity, R.id.error_msg)));
            // The login call itself succeeds, but a failed rights call must leave no token and
            // open no screen.
            assertTrue(AuthTokenSingleton.getInstance().getToken().isEmpty());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // The app's own queue is put back and the test queue stopped, so later tests use the
            // normal queue.
            field.set(volley, appQueue);
            noRights.stop();
        }
    }

    @Test
    public void registerFormChecksEveryFieldBeforeSending() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The states come from the server, so the form is used only once more than one entry is
        // loaded.
        waitUntil(() -> ((Spinner) activity.findViewById(R.id.spinnerState)).getCount() > 1);
        // An empty form flags every field at once and focuses the first, the name.
        activity.findViewById(R.id.buttonSignUp).performClick();
        assertEquals(RegisterActivity.Errors.ENTER_NAME, error(activity, R.id.editTextName));
        assertTrue(activity.findViewById(R.id.editTextName).hasFocus());
        assertEquals(RegisterActivity.Errors.ENTER_EMAIL, error(activity, R.id.editTextEmail));
        assertEquals(RegisterActivity.Errors.ENTER_PASSWORD, error(activity, R.id.editTextPassword));
        assertEquals(RegisterActivity.Errors.ENTER_MOBILE_NUMBER, error(activity, R.id.editTextMobileNumber));
        assertEquals(RegisterActivity.Errors.ENTER_PINCODE, error(activity, R.id.editTextPincode));
        // The state error is shown as the spinner's selected text, not through setError.
        assertEquals(RegisterActivity.Errors.PLEASE_SELECT_STATE,
                ((TextView) ((Spinner) activity.findViewById(R.id.spinnerState)).getSelectedView()).getText().toString());
        assertEquals(RegisterActivity.Errors.SELECT_SERVICE_TYPE, error(activity, R.id.textViewServicesOffered));
        assertEquals(RegisterActivity.Errors.AGREE_TO_TERMS, error(activity, R.id.textViewTermsAndConditions));

        // A one-letter name passes, but "a@b", a five-digit mobile number and a four-digit pincode
        // are each flagged, and focus moves to the email field.
        type(activity, R.id.editTextName, "A");
        type(activity, R.id.editTextEmail, "a@b");
        type(activity, R.id.editTextMobileNumber, "98111");
        type(activity, R.id.editTextPincode, "6000");
        activity.findViewById(R.id.buttonSignUp).performClick();
        assertEquals(RegisterActivity.Errors.ENTER_VALID_EMAIL_ADDRESS, error(activity, R.id.editTextEmail));
        assertTrue(activity.findViewById(R.id.editTextEmail).hasFocus());
        assertEquals(RegisterActivity.Errors.ENTER_VALID_MOBILE_NUMBER, error(activity, R.id.editTextMobileNumber));
        assertEquals(RegisterActivity.Errors.ENTER_VALID_PINCODE, error(activity, R.id.editTextPincode));
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog appears, since a form with errors is not sent.
        assertNull(dialogMessage());

        // A complete form with the dealer's existing mobile number gets the server's refusal.
        fillRegisterForm(activity, DEALER_MOBILE, "other@example.com");
        ((TextView) activity.findViewById(R.id.checkboxUsedBikes)).performClick();
        activity.findViewById(R.id.buttonSignUp).performClick();
        waitUntil(() -> ("Error: Mobile number " + DEALER_MOBILE + " is already registered").equals(dialogMessage()));
    }

    @Test
    public void dashboardTilesFollowTheRole() throws Exception {
        // dealerTiles and sellerTiles are the two tile groups whose visibility depends on the
        // role.
        int[] dealerTiles = {R.id.ll_bid_now, R.id.ll_insurance, R.id.ll_loans, R.id.ll_repo_auction};
        int[] sellerTiles = {R.id.ll_new_auction, R.id.ll_pending_data, R.id.ll_sync_status, R.id.ll_my_auctions};

        login(BANK_MOBILE, BANK_PASSWORD);
        DashboardActivity bank = dashboard();
        assertVisibility(bank, dealerTiles, View.GONE);
        assertVisibility(bank, sellerTiles, View.VISIBLE);

        login("9000000003", "seller123"); // used bikes only
        DashboardActivity used = dashboard();
        assertVisibility(used, dealerTiles, View.VISIBLE);
        assertVisibility(used, sellerTiles, View.GONE);

        // The flag is changed on the returned singleton before the dashboard is built, which reads
        // it.
        login(DEALER_MOBILE, DEALER_PASSWORD).setUsedBikeDealer(false); // new bikes only
        DashboardActivity newBikes = dashboard();
        assertVisibility(newBikes, sellerTiles, View.VISIBLE);
        assertEquals(View.GONE, newBikes.findViewById(R.id.ll_bid_now).getVisibility());
        // With new bikes only, the insurance tile is drawn with the dashboard_light colour.
        assertEquals(newBikes.getResources().getColor(R.color.dashboard_light),
                ((ColorDrawable) newBikes.findViewById(R.id.ll_insurance).getBackground()).getColor());
    }

    @Test
    public void changePasswordChecksTheFieldsBeforeSending() throws Exception {
        login(DEALER_MOBILE, DEALER_PASSWORD);
        DashboardActivity activity = dashboard();
        DialogFragment dialog = changePasswordDialog(activity);
        // With nothing typed, the old password field is flagged first and no other check runs.
        dialog.getDialog().findViewById(R.id.buttonConfirm).performClick();
        assertEquals(activity.getString(R.string.please_enter_old_password), error(dialog, R.id.editTextOldPassword));

        type(dialog, R.id.editTextOldPassword, DEALER_PASSWORD);
        type(dialog, R.id.editTextNewPassword, "a1");
        type(dialog, R.id.editTextReTypeNewPassword, "a2");
        dialog.getDialog().findViewById(R.id.buttonConfirm).performClick();
        // Mismatched new passwords are reported by toast, not by a field error.
        assertEquals(activity.getString(R.string.new_and_retyped_password_not_same), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.editTextNewPassword, DEALER_PASSWORD);
        type(dialog, R.id.editTextReTypeNewPassword, DEALER_PASSWORD);
        dialog.getDialog().findViewById(R.id.buttonConfirm).performClick();
        assertEquals(activity.getString(R.string.old_password_and_new_password_cannot_be_same), ShadowToast.getTextOfLatestToast());

        type(dialog, R.id.editTextOldPassword, "wrong");
        type(dialog, R.id.editTextNewPassword, "dealer789");
        type(dialog, R.id.editTextReTypeNewPassword, "dealer789");
        dialog.getDialog().findViewById(R.id.buttonConfirm).performClick();
        // Fields that pass the local checks are sent; the wrong old password comes back as a
        // server dialog.
        waitUntil(() -> "Old password is wrong".equals(dialogMessage()));
    }

    @Test
    public void serverCallsCloseTheirProgressOnARefusalOrAHandlerThatFails() throws Exception {
        AuthTokenSingleton bank = login(BANK_MOBILE, BANK_PASSWORD);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // a GET the server refuses (403: a bank user is not a dealer) reaches onError
        boolean[] reported = {false};
        finish(activity, new GetDataFromServer("http://lorvotro.example:8080/users/" + bank.getUserId() + "/dealer", activity) {
            protected void onSuccess() {}
            protected void onError() { reported[0] = true; }
        });
        assertTrue(reported[0]);
        // handlers that read the answer in the wrong shape: a plain true, an object
        finish(activity, new PostDataToServer("http://auctions.example:8080/fcm", new JSONObject().put("deviceId", "token-1"), activity) {
            protected void onSuccess() throws Exception { getAsJsonObj(); }
            protected void onError() {}
        });
        finish(activity, new PutDataToServer(Constants.Url.getChangePasswordUrl(bank.getUserId()),
                new JSONObject().put("oldPassword", BANK_PASSWORD).put("password", BANK_PASSWORD), activity) {
            protected void onSuccess() throws Exception { getAsJsonArray(); }
            protected void onError() {}
        });
    }

    // ---- steps

    DashboardActivity dashboard() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // AppCompat builds the options menu from a posted task
        return activity;
    }

    /** Runs a server call to its end and checks that its progress dialog is gone. */
    static void finish(LorvotroBaseActivity activity, AsyncTask<Void, Void, String> task) {
        task.execute();
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.dialog.isShowing());
    }

    static DialogFragment changePasswordDialog(DashboardActivity activity) {
        // The change-password dialog is a fragment found by its tag, and must be showing before it
        // is used.
        clickMenu(activity, R.id.menu_change_password);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("change password fragment");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    static void fillRegisterForm(RegisterActivity activity, String mobile, String email) {
        Spinner state = activity.findViewById(R.id.spinnerState);
        Spinner city = activity.findViewById(R.id.spinnerCity);
        // The city list loads only after a state is chosen, so each spinner is awaited before its
        // selection.
        waitUntil(() -> state.getCount() > 1);
        state.setSelection(1); // Tamil Nadu
        waitUntil(() -> city.getCount() > 1);
        city.setSelection(1);
        type(activity, R.id.editTextName, "New Dealer");
        type(activity, R.id.editTextEmail, email);
        type(activity, R.id.editTextPassword, "secret1");
        type(activity, R.id.editTextMobileNumber, mobile);
        type(activity, R.id.editTextCompanyName, "New Motors");
        type(activity, R.id.editTextCompanyAddress, "1 Main Road");
        type(activity, R.id.editTextPincode, "600001");
        ((TextView) activity.findViewById(R.id.checkBoxIAgree)).performClick();
    }

    static void restorePassword(String from, String to) throws Exception {
        // Logs in with the current password, then sends the change with a raw PUT carrying the
        // token header and the old and new password as JSON, bypassing the screens; it must answer
        // 200.
        AuthTokenSingleton auth = login(DEALER_MOBILE, from);
        HttpURLConnection conn = (HttpURLConnection) new URL("http://lorvotro.example:8080/users/" + auth.getUserId() + "/password").openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("x-auth-token", auth.getToken());
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("oldPassword", from).put("password", to).toString().getBytes("utf-8"));
        }
        assertEquals(200, conn.getResponseCode());
    }

    static void assertStarted(Class<?> screen, Intent intent) {
        // A null intent means no screen was started at all.
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static void assertVisibility(Activity activity, int[] ids, int visibility) {
        for (int id : ids)
            assertEquals(activity.getResources().getResourceEntryName(id), visibility, activity.findViewById(id).getVisibility());
    }

    static void clickMenu(Activity activity, int id) {
        // A MenuBuilder lets the activity inflate its options menu without an action bar; the
        // chosen item then goes to onOptionsItemSelected, and idling runs the dialogs or screen
        // starts it posts.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog on screen. */
    static void pressOk() {
        // button1 is the id of an AlertDialog's positive button.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent waitForActivity(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so the polling lambda keeps it in
        // this array instead of calling again.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    static void type(DialogFragment dialog, int id, String value) {
        ((TextView) dialog.getDialog().findViewById(id)).setText(value);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String error(Activity activity, int id) {
        // Null when the field shows no error.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    static String error(DialogFragment dialog, int id) {
        CharSequence error = ((TextView) dialog.getDialog().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    static void click(Activity activity, int textId) {
        // The view is found by its displayed text from the string resource, so a label change
        // breaks the lookup; a missing view fails with the label as message.
        View view = findByText(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull(activity.getString(textId), view);
        assertTrue(view.performClick());
    }

    static View findByText(View view, String text) {
        // Depth-first, returning the first TextView whose text matches exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static View findView(View view, Class<?> type) {
        // Depth-first, returning the first view of the given type, the view itself included.
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so this gives null once OK has closed it.
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
