/*
 * Lists live auctions for the current user from a local bid-report store and refreshes it from the
 * server when needed. populateBids fetches only when a connection exists and either a refresh is
 * forced or this user's last-update stamp has expired; otherwise displayData shows what is stored.
 * After a fetch, GetBidReport stores the array under the LIVE_AUCTION category, stamps the time
 * and calls displayData. Swipe-to-refresh, onResume and a local broadcast all force a refresh,
 * while the posted first load does not. The adapter's timers are cancelled before each rebuild and
 * in onStop.
 */
package lorvotro.doseatdealerapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.db.BidReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.enums.BidReportCategoryDb;
import lorvotro.listadapters.LiveAuctionsListAdapter;
import lorvotro.service.BidReportService;
import lorvotro.service.LastUpdatedService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.NetworkState;

import java.util.Arrays;

import org.json.JSONArray;

public class LiveAuctionsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    TextView breadcrumbView, tvNoData;
    BidReportService brService;
    LastUpdatedService luService;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView list;
    LiveAuctionsListAdapter listAdapter;
    LorvotroBaseActivity parentActivity;
    /**
     * These are read once, when the fragment is constructed; the key joins category and user id,
     * so each user's refresh time is tracked separately.
     */
    long userMobileNum = AuthTokenSingleton.getInstance().getUserId();
    String category = BidReportCategoryDb.LIVE_AUCTION.toString();
    String LAST_UPDATED_KEY = "bid-report-dump_" + category + "_" + userMobileNum;
    LocalBroadcastManager broadcastManager;
    private OnFragmentInteractionListener mListener;


    public LiveAuctionsFragment() {
    }

    /**
     * The activity is kept in a field rather than in the empty arguments bundle; onAttach fills it
     * from getActivity when it is null, for example after the system recreates the fragment.
     */
    public static LiveAuctionsFragment newInstance(LorvotroBaseActivity parentActivity) {
        LiveAuctionsFragment fragment = new LiveAuctionsFragment();
        fragment.parentActivity = parentActivity;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auctions, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        breadcrumbView = view.findViewById(R.id.breadcrumb);
        tvNoData = view.findViewById(R.id.tv_no_data);
        list = view.findViewById(R.id.bids_list);
        // parentActivity serves as the layout context; it is set by newInstance or onAttach, which
        // runs before this method.
        list.setLayoutManager(new LinearLayoutManager(parentActivity));
        swipeRefreshLayout.setOnRefreshListener(this);
        brService = new BidReportService(getActivity().getApplicationContext());
        luService = new LastUpdatedService(getActivity().getApplicationContext());
        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.bid_now));
        // Posting defers the load until the layout is attached; passing false lets a fresh
        // timestamp skip the network.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                populateBids(false);
            }
        });
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Registered on each view creation and unregistered only in onDetach.
        broadcastManager.registerReceiver(bidReloadReceiver, new IntentFilter("com.lorvotro.doseatdealerapp.realoadbids"));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (parentActivity == null) parentActivity = (LorvotroBaseActivity) getActivity();
        // A host that does not implement the listener makes attach fail with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // The null check covers a detach before any view was created.
        if (broadcastManager != null) broadcastManager.unregisterReceiver(bidReloadReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // No adapter exists until displayData has run, hence the null check.
        if (listAdapter != null) listAdapter.cancelAllTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume forces a fetch when online, including the first display, alongside the
        // posted non-forced load.
        populateBids(true);
    }

    @Override
    public void onRefresh() {
        populateBids(true);
    }

    private void populateBids(boolean forceRefresh) {
        boolean isInternetConnected = NetworkState.isConnected(getActivity());
        // Offline always falls back to stored data, even when a refresh is forced.
        if (isInternetConnected && (forceRefresh || luService.isExpired(LAST_UPDATED_KEY))) {
            new GetBidReport(parentActivity).execute();
        } else {
            displayData();
        }
    }

    /**
     * Cancels the old adapter's timers before replacing it, removes obsolete live auctions from
     * the store, then shows this user's live-auction rows or the no-data view.
     */
    private void displayData() {
        if (listAdapter != null) listAdapter.cancelAllTimers();
        brService.removeObseleteLiveAuctions();
        BidReport[] brList = brService.getByCategory(userMobileNum, category);
        if (brList != null && brList.length > 0) {
            listAdapter = new LiveAuctionsListAdapter(parentActivity, Arrays.asList(brList));
            list.setAdapter(listAdapter);
            // The refresh indicator is cleared in both branches, so an offline refresh also stops
            // spinning.
            swipeRefreshLayout.setRefreshing(false);
            list.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            tvNoData.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private BroadcastReceiver bidReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so the check passes for every
            // intent it receives.
            if (intent.getAction().equals("com.lorvotro.doseatdealerapp.realoadbids")) {
                populateBids(true);
            }
        }
    };

    class GetBidReport extends GetDataFromServer {
        GetBidReport(LorvotroBaseActivity baseActivity) {
            super("http://api-server.example:8080/auctions/live", baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            JSONArray jArray = getAsJsonArray();
            brService.add(userMobileNum, jArray, category);
            // The time is stamped only after the array is stored, so a failed store leaves the old
            // stamp.
            luService.updateTime(LAST_UPDATED_KEY);
            displayData();
        }

        @Override
        protected void onError() throws Exception {

        }

        @Override
        protected void showProgress() {
            // Progress is shown through the swipe layout's own spinner.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void dismissProgress() {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
