/*
 * Lists the user's auction reports from a local store, refreshing that store from the server when
 * a swipe forces it or when LastUpdatedService reports this user's key expired. populateAuctions
 * chooses between fetching and reading the cache. GetAuctionReport clears the store, saves each
 * parsed report, stamps the update time and calls displayData. displayData reads the store and
 * shows either the list or the no-data view. The adapter's timers are cancelled on stop.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.db.AuctionReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.listadapters.MyAuctionsListAdapter;
import lorvotro.service.AuctionReportService;
import lorvotro.service.LastUpdatedService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.NetworkState;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAuctionsActivity extends LorvotroBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView rvMyAuctions;
    TextView breadcrumbView, noData;
    MyAuctionsListAdapter listAdapter;
    /**
     * Read once when the instance is created, so both the cache key and the stored rows belong to
     * the user logged in at that moment. For example, user id 42 gives the key
     * auction-report-dump_42.
     */
    long userMobileNum = AuthTokenSingleton.getInstance().getUserId();
    final String LAST_UPDATED_KEY = "auction-report-dump_" + userMobileNum;
    AuctionReportService arService;
    LastUpdatedService luService;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler, so it covers uncaught exceptions on every
        // thread, not only this screen's.
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this,MyAuctionsActivity.class,getIntent()));

        setContentView(R.layout.activity_my_auctions);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        breadcrumbView = findViewById(R.id.breadcrumb);
        noData = findViewById(R.id.tv_no_data);
        rvMyAuctions = findViewById(R.id.auctions_list);
        rvMyAuctions.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout.setOnRefreshListener(this);

        Context context = getApplicationContext();
        arService = new AuctionReportService(context);
        luService = new LastUpdatedService(context);

        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.my_auctions));

        // Posted to the layout's message queue, so the first load runs only after the view is
        // attached.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                populateAuctions(false);
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // listAdapter stays null until some data has been shown. Cancelling stops the adapter's
        // timers while the screen is not visible.
        if (listAdapter != null) {
            listAdapter.cancelAllTimers();
        }
    }

    @Override
    public void onRefresh() {
        populateAuctions(true);
    }

    private void populateAuctions(boolean forceRefresh) {
        boolean isInternetConnected = NetworkState.isConnected(this);
        // Fetches only when online and either forced or expired. Offline, even a swipe refresh
        // just redisplays the cache, and displayData stops the spinner.
        if (isInternetConnected && ( forceRefresh || luService.isExpired(LAST_UPDATED_KEY)))
        {
             new GetAuctionReport(this).execute();
        }
        else
        {
            displayData();
        }
    }

    private void displayData()
    {
        AuctionReportService arService = new AuctionReportService(this.getApplicationContext());
        AuctionReport[] list =arService.getAll(userMobileNum);
        // An empty result shows the no-data text instead of the list; both branches stop the
        // refresh spinner.
        if(list.length > 0) {
            listAdapter = new MyAuctionsListAdapter(this, Arrays.asList(arService.getAll(userMobileNum)));
            rvMyAuctions.setAdapter(listAdapter);
            swipeRefreshLayout.setRefreshing(false);
            rvMyAuctions.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
        }
        else
        {
            swipeRefreshLayout.setRefreshing(false);
            rvMyAuctions.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
        }
    }

    class GetAuctionReport extends GetDataFromServer
    {
        /**
         * Passes the endpoint and this activity to GetDataFromServer; the overrides below handle
         * the response and drive the swipe spinner.
         */
        GetAuctionReport(LorvotroBaseActivity baseActivity)
        {
            super("http://lorvotro.example:8080/auctions/report/myauctions",baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            JSONArray jArray = this.getAsJsonArray();
            // The store is cleared before parsing, so an item that fails to parse is simply absent
            // afterwards. The catch around each item lets the remaining items still be saved.
            arService.deleteAll();
            for (int i = 0; i < jArray.length(); i++) {
              try   {
                  JSONObject jobj = jArray.getJSONObject(i);
                  AuctionReport ar = new AuctionReport();

                  ar.setId(jobj.getInt("id"));
                  ar.setSellerUserName(jobj.getString("sellerUserName"));
                  ar.setRegNum(jobj.getString("registrationNumber"));
                  ar.setEndTime(jobj.getLong("endTime"));
                  ar.setAuctionStatus(jobj.getString("auctionStatus"));
                  ar.setBrandName(jobj.getString("brandName"));
                  ar.setBikeName(jobj.getString("bikeName"));
                  // year is optional and defaults to 0. Every other field is required, and a
                  // missing one skips that whole auction, because add is never reached.
                  int year = jobj.has("year") ? jobj.getInt("year") : 0;
                  ar.setYear(year);

                  // Bids and photos are kept as JSON text on the report, not split into separate
                  // records.
                  JSONArray bidJarray = jobj.getJSONArray("bids");
                  ar.setBidJarrayStr(bidJarray.toString());

                  JSONArray photoJarray = jobj.getJSONArray("photos");
                  ar.setPhotoJarrayStr(photoJarray.toString());

                  arService.add(userMobileNum, ar);
              }
              catch (Exception e)
              {
                  e.printStackTrace();
              }
            }
            // The time is stamped even when some items failed, so the next automatic load waits
            // until the key expires again.
            luService.updateTime(LAST_UPDATED_KEY);
            displayData();
        }

        @Override
        protected void onError() {

        }

        @Override
        protected void showProgress() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void dismissProgress() {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
