/*
 * Shows the signed-in user's won repo auctions as a pull-to-refresh list, reusing
 * MyWinAuctionsListAdapter and the same local bid report store under the MY_WIN_REPO category. A
 * posted populateBids call decides between a GetBidReport download and reading stored rows. The
 * download runs only when the device is online and either the user pulled to refresh or the
 * category's timestamp has expired. A successful download stores the JSON array, stamps
 * LAST_UPDATED_KEY, and then redraws the list from the store. The hosting activity must implement
 * OnFragmentInteractionListener.
 */
package lorvotro.doseatdealerapp.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import lorvotro.listadapters.MyWinAuctionsListAdapter;
import lorvotro.service.BidReportService;
import lorvotro.service.LastUpdatedService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.NetworkState;

import org.json.JSONArray;

public class MyWinRepoAuctionsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeRefreshLayout;
    private OnFragmentInteractionListener mListener;
    TextView breadcrumbView, tvNoData;
    RecyclerView list;
    MyWinAuctionsListAdapter listAdapter;
    BidReportService brService;
    LorvotroBaseActivity parentActivity;
    LastUpdatedService luService;
    /**
     * Captured at construction from AuthTokenSingleton, so this instance keeps the user id it was
     * created with.
     */
    long userMobileNum = AuthTokenSingleton.getInstance().getUserId();
    String category = BidReportCategoryDb.MY_WIN_REPO.toString();
    /**
     * This depends on category being initialized above it, because initializers run top to bottom.
     * For user id 42 it yields "bid-report-dump_", the repo category text and "_42", separate from
     * the won-auctions key.
     */
    String LAST_UPDATED_KEY = "bid-report-dump_" + category + "_" + userMobileNum;

    public MyWinRepoAuctionsFragment() {
    }

    public static MyWinRepoAuctionsFragment newInstance(LorvotroBaseActivity parentActivity) {
        MyWinRepoAuctionsFragment fragment = new MyWinRepoAuctionsFragment();
        // Held only in the field, so a framework-recreated instance relies on onAttach to fill
        // parentActivity from getActivity().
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_auctions, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        breadcrumbView = view.findViewById(R.id.breadcrumb);
        tvNoData = view.findViewById(R.id.tv_no_data);
        list = view.findViewById(R.id.bids_list);
        list.setLayoutManager(new LinearLayoutManager(parentActivity));
        listAdapter = new MyWinAuctionsListAdapter(parentActivity);
        list.setAdapter(listAdapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        brService = new BidReportService(getActivity().getApplicationContext());
        luService = new LastUpdatedService(getActivity().getApplicationContext());

        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.bid_now));
        // Deferred with post so that the services assigned above exist and the view is in place
        // before loading starts and the spinner is toggled.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                populateBids(false);
            }
        });
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needed when the fragment was not created through newInstance, for example after the
        // framework recreates it.
        if (parentActivity == null) parentActivity = (LorvotroBaseActivity) getActivity();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Rejects hosts that do not implement the listener, so mListener is set for the whole
            // time the fragment is attached.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // A user pull always bypasses the expiry check, provided the device is online.
        populateBids(true);
    }

    private void populateBids(boolean forceRefresh) {
        boolean isInternetConnected = NetworkState.isConnected(getActivity());
        // With no connection this takes the else branch whatever forceRefresh is, so the stored
        // rows are shown and displayData clears the spinner.
        if (isInternetConnected && (forceRefresh || luService.isExpired(LAST_UPDATED_KEY))) {
            new GetBidReport(parentActivity).execute();
        } else {
            displayData();
        }
    }

    private void displayData() {
        BidReport brList[] = brService.getByCategory(userMobileNum, category);
        if (brList != null && brList.length > 0) {
            // Building a new adapter replaces the old rows rather than appending to them on every
            // reload.
            listAdapter = new MyWinAuctionsListAdapter(parentActivity);
            list.setAdapter(listAdapter);
            listAdapter.addAll(brList);
            swipeRefreshLayout.setRefreshing(false);
            list.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            tvNoData.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    class GetBidReport extends GetDataFromServer {

        GetBidReport(LorvotroBaseActivity baseActivity) {
            super("http://api.example:8080/repoauctions/won", baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            JSONArray jArray = getAsJsonArray();
            // The timestamp is updated only after the rows are stored. If storing throws, the data
            // still counts as expired and the next non-forced load downloads again.
            brService.add(userMobileNum, jArray, category);
            luService.updateTime(LAST_UPDATED_KEY);
            displayData();
        }

        @Override
        protected void onError() throws Exception {

        }

        @Override
        protected void showProgress() {
            // Ties download progress to the swipe layout's indicator, which displayData and
            // dismissProgress both switch off.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void dismissProgress() {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
