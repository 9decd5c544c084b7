/*
 * Shows the dealer dashboard and routes each tile tap to another screen. On creation it binds the
 * tile views and hides or restyles them by the role flags in AuthTokenSingleton. It also registers
 * an FCM token if none is stored, builds a location client and, when online, fetches the server's
 * app version. The location client connects in onStart and disconnects in onStop, and once it
 * connects the last known coarse location is copied into paramContext. The new-auction tile may
 * first refresh the bike model dump through GetModelsAndVariants before it opens the basic-info
 * screen.
 */
package lorvotro.doseatdealerapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.doseatdealerapp.R;
import lorvotro.service.BikeModelService;
import lorvotro.service.BikeVariantService;
import lorvotro.service.LastUpdatedService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.RequestQueueSingleton;
import lorvotro.util.NetworkState;
import lorvotro.util.NotificationUtil;
import lorvotro.util.SharedPrefConnector;
import lorvotro.util.VersionUtil;

public class DashboardActivity extends LorvotroBaseActivity implements GoogleApiClient.ConnectionCallbacks,
                                                                     GoogleApiClient.OnConnectionFailedListener
{
    final String TAG = "DashboardActivity";
    /**
     * Time in milliseconds of the last back press on an empty back stack; starting at 0 means the
     * first press always lands outside the window and only shows the toast.
     */
    long mBackPressed = 0;
    long TIME_INTERVAL = 3000; // 3 seconds

    LinearLayout bidNowLayout, llInsurance, llLoans, llMyAuctions, llNewAuction, llPendingData, llSyncStatus, llRepoAuction;

    BikeModelService bmService;
    BikeVariantService bvService;
    LastUpdatedService luService;

    GoogleApiClient googleApiClient;
    Location location;

    String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it already holds false while the base class's onCreate
        // runs.
        showBackBtn = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Must run before setLayoutAccordingToRights, which reads these view fields and would hit
        // null references otherwise.
        init();
        bmService = new BikeModelService(this);
        bvService = new BikeVariantService(this);
        luService = new LastUpdatedService(this);
        checkFCMToken();
        setLayoutAccordingToRights();
        // The client is only built here; onStart, which follows onCreate, makes the connection.
        buildGoogleApiClient();
        // Offline starts skip the version check entirely for this creation; it is not retried
        // later.
        if(NetworkState.isConnected(this))
            checkVersions();
    }

    void checkFCMToken()
    { // check if fcm token exists
        // The empty default makes a missing key look the same as no stored token.
        String token = SharedPrefConnector.getString(getApplicationContext(), "fcm token", "");
        if (token.isEmpty())
        {
            // getToken can return null while no token exists yet; nothing is registered then, and
            // the check repeats on the next creation.
            token = FirebaseInstanceId.getInstance().getToken();
            if(token != null){
                NotificationUtil.registerToken(token, getApplicationContext(), this);
            }
        }
        else
            NotificationUtil.printConsoleLog(TAG, "FCM token", token);
    }

    void init()
    {
        bidNowLayout = findViewById(R.id.ll_bid_now);
        llInsurance = findViewById(R.id.ll_insurance);
        llLoans = findViewById(R.id.ll_loans);
        llMyAuctions = findViewById(R.id.ll_my_auctions);
        llPendingData = findViewById(R.id.ll_pending_data);
        llSyncStatus = findViewById(R.id.ll_sync_status);
        llNewAuction = findViewById(R.id.ll_new_auction);
        llRepoAuction = findViewById(R.id.ll_repo_auction);
    }

    /**
     * Branches are tested in order, so the bank role wins over any dealer flags. A dealer of only
     * new bikes loses the bid-now tile and gets insurance and loans restyled, one of only used
     * bikes loses four tiles, and a user with no flag set sees every tile.
     */
    void setLayoutAccordingToRights()
    {
        AuthTokenSingleton authTokenSingleton = AuthTokenSingleton.getInstance();

        if (authTokenSingleton.isBankRole())
        {
            bidNowLayout.setVisibility(View.GONE);
            llInsurance.setVisibility(View.GONE);
            llLoans.setVisibility(View.GONE);
            llRepoAuction.setVisibility(View.GONE);
        }
        else if ((authTokenSingleton.isNewBikeDealer()) && (authTokenSingleton.isUsedBikeDealer()))
        {
            // dealer of both new and used bikes sees the full dashboard
        }
        else if ((authTokenSingleton.isNewBikeDealer()))
        {
            bidNowLayout.setVisibility(View.GONE);
            llInsurance.setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_light));
            llLoans.setBackgroundResource(R.drawable.dashboard_gradient);
        }
        else if (authTokenSingleton.isUsedBikeDealer())
        {
            llNewAuction.setVisibility(View.GONE);
            llPendingData.setVisibility(View.GONE);
            llSyncStatus.setVisibility(View.GONE);

            llMyAuctions.setVisibility(View.GONE);
        }
    }

    protected synchronized void buildGoogleApiClient()
    {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connection is asynchronous; onConnected or onConnectionFailed is called back later.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a connected client, so a connection still pending when the activity
        // stops is not torn down here.
        if (googleApiClient.isConnected())
            googleApiClient.disconnect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // When a rationale is due, only a toast is shown and no request is made, so the user must
        // grant the permission in settings.
        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                Toast.makeText(this, "Location permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
        else
        {
            // getLastLocation returns a cached fix and may be null when the device has none, which
            // leaves paramContext unchanged.
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                paramContext.setLatitude(location.getLatitude());
                paramContext.setLongitude(location.getLongitude());
            }
            else
                NotificationUtil.printConsoleLog(TAG, "", "No location detected");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is simply reopened, with no limit on retries.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

    }

    @Override
    public void onBackPressed()
    { // double tap back button to exit
        // Fragments on the back stack are popped one per press before the double-tap exit logic
        // applies.
        if ((getSupportFragmentManager().getBackStackEntryCount() == 0))
        {
            // With a press at 10,000 ms, a second press at 12,000 ms passes (13,000 > 12,000) and
            // goes home; a press at 14,000 ms instead shows the toast and restarts the window.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis())
            {
                Intent homeIntent = new Intent();
                homeIntent.setAction(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                // Launching the home screen sends the app to the background without finishing this
                // activity.
                startActivity(homeIntent);
            }
            else
                Toast.makeText(getBaseContext(), "Tap back button once again to exit", Toast.LENGTH_SHORT).show();

            // Updated on both paths, so each press opens a new three-second window.
            mBackPressed = System.currentTimeMillis();
        }
        else
        {
            getSupportFragmentManager().popBackStack();
        }
    }

    /*
     * Listeners
     * */
    public void newAuction(View v)
    {
        // The check short-circuits, so an offline user never consults the expiry and goes straight
        // to the basic-info screen with whatever models are stored locally.
        if(NetworkState.isConnected(this) && luService.isExpired("models-dump"))
            new GetModelsAndVariants(this).execute();
        else
            startBasicInfoActivity();
    }

    public void pendingData(View v){
        Intent intent = new Intent(getBaseContext(), PendingDataActivity.class);
        startActivity(intent);
    }

    public void syncStatus(View v){
        Intent intent = new Intent(getBaseContext(), SyncStatusActivity.class);
        startActivity(intent);
    }

    public void myAuctions(View v){
        Intent intent = new Intent(getBaseContext(), MyAuctionsActivity.class);
        startActivity(intent);
    }

    public void repoAuction(View v){
        Intent intent = new Intent(getBaseContext(), RepoBidNowActivity.class);
        startActivity(intent);
    }

    public void bidNow(View v){
        Intent intent = new Intent(getBaseContext(), BidNowActivity.class);
        startActivity(intent);
    }

    public void insurance(View v){
        startActivity(new Intent(getBaseContext(), InsuranceActivity.class));
    }

    public void loans(View v){
        startActivity(new Intent(getBaseContext(), LoanActivity.class));
    }

    /*
    * To check version of app which is used
    * */
    private void checkVersions()
    {
        // The response body is read as a plain version string.
        String url = "http://dealer-api.example:8080/versions/auction";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // A positive result from versionCompare for the server string against the
                    // installed versionName opens the update dialog.
                    if (VersionUtil.versionCompare(response, pInfo.versionName) > 0)
                        updateApp();
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // Queued for asynchronous sending; failures are only printed and the dashboard stays
        // usable.
        RequestQueueSingleton.getInstance(this).getRequestQueue().add(stringRequest);
    }

    private void updateApp()
    {
        final String appPackageName = getApplicationContext().getPackageName();
        // The dialog is not cancelable and has only an Update button, so back or an outside tap
        // cannot close it.
        new AlertDialog.Builder(this)
                .setTitle("Update App")
                .setMessage("New version of the app is available, please update the app.")
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try
                        {
                            // Tries the store app's market scheme first and falls back to the web
                            // store page when no activity handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        }
                        catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .show();
    }

    /**
     * Host API calls
     * */
    class GetModelsAndVariants extends GetDataFromServer
    {
        /**
         * Downloads the full bike model and variant dump and hands it to the services created in
         * onCreate.
         */
        GetModelsAndVariants(LorvotroBaseActivity baseActivity)
        {
            super("http://dealer-api.example:8080/bikes/dump", baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception
        {
            // Sync runs before the timestamp update, so if it throws, neither updateTime nor the
            // navigation runs and the dump stays expired for the next tap.
            bmService.syncModelsAndVarients(getAsJsonArray(), getApplicationContext());
            luService.updateTime("models-dump");
            startBasicInfoActivity();
        }

        @Override
        protected void onError()
        {
            // On failure the user stays on the dashboard with an alert and the basic-info screen
            // is not opened.
            showApiCallErrorAlert(getString(R.string.unsaved_data_msg));
        }
    }

    private void startBasicInfoActivity()
    {
        // A negative auction id yields true, for example -1 gives true while 0 or 5 give false;
        // the id is then reset to 0 so later calls report false until something sets it negative
        // again.
        boolean isAppRestarted = paramContext.getAuctionId() < 0l ? true : false;
        paramContext.setAuctionId(0l);
        Intent intent = new Intent(getBaseContext(), AuctionBasicInfoActivity.class);
        intent.putExtra("isAppRestarted", isAppRestarted);
        startActivity(intent);
    }
}
