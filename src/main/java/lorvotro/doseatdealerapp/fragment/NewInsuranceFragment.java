/*
 * Lists insurance requests through InsuranceRecyclerViewAdapter, with a button that opens
 * NewInsuranceActivity and a swipe gesture that reloads the adapter. onCreateView inflates the
 * layout, then calls init, which finds the views and builds the intent filter and receiver. It
 * then calls assign, which wires the list, empty message, refresh colours, button and filter
 * category, and which depends on everything init creates. While the fragment is resumed, a
 * registered UploadUpdateBroadcastReceiver refreshes the adapter on each matching broadcast.
 * onResume also refreshes once so that changes made while paused appear.
 */
package lorvotro.doseatdealerapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.doseatdealerapp.activity.NewInsuranceActivity;
import lorvotro.listadapters.InsuranceRecyclerViewAdapter;

public class NewInsuranceFragment extends Fragment {
    View view;
    public static final String TAG = "New insurance frag";
    RecyclerView mRecyclerView;
    InsuranceRecyclerViewAdapter mAdapter;
    FloatingActionButton fab;
    UploadUpdateBroadcastReceiver mReceiver;
    IntentFilter filter;
    TextView tvMessage;
    SwipeRefreshLayout swipeRefreshLayout;

    public NewInsuranceFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in a field because init looks up its child views through it.
        view = inflater.inflate(R.layout.fragment_insurance_transfer, container, false);
        init();
        assign();
        return view;
    }

    void init() {
        fab = view.findViewById(R.id.fab);
        mRecyclerView = view.findViewById(R.id.recyclerViewInsuranceTransferRequests);
        tvMessage = view.findViewById(R.id.textViewMessage);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // The receiver reacts only to broadcasts whose action equals this exact string.
        filter = new IntentFilter("new insurance broadcast");
        mReceiver = new UploadUpdateBroadcastReceiver();
    }

    void assign() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new InsuranceRecyclerViewAdapter((LorvotroBaseActivity) getActivity(), false);
        mRecyclerView.setAdapter(mAdapter);

        // The starting visibility depends on what the adapter holds when it is created. With no
        // items, the formatted message replaces the list.
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(getString(R.string.no_insurance_requests, Integer.toString(7)));
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.flat_color_alizarin, R.color.flat_color_peterriver, R.color.flat_color_emerald, R.color.flat_color_turquoise,
                R.color.flat_color_sunflower, R.color.flat_color_carrot);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (mAdapter != null) {
                    mAdapter.refresh();
                }
                // The spinner is stopped as soon as refresh returns, so it does not track any
                // loading the adapter does afterwards.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(NewInsuranceFragment.this.getActivity(), NewInsuranceActivity.class));
            }
        });

        // The category is added after init has created the filter and before onResume registers
        // it, so broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregistration in onPause, so broadcasts sent while paused are not received
        // and the refresh just below catches up instead.
        getActivity().registerReceiver(mReceiver, filter);
        if (mAdapter != null) {
            mAdapter.refresh();
            // Only the switch to the list is made here. Hiding the list and showing the message
            // happen in assign.
            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                tvMessage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the same receiver object registered in onResume, keeping each registration
        // matched by exactly one removal.
        getActivity().unregisterReceiver(mReceiver);
    }

    public class UploadUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A receiver registered without a handler runs on the main thread, so the adapter can
            // be refreshed here directly.
            if (mAdapter != null) {
                mAdapter.refresh();
            }
        }
    }
}
