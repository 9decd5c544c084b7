/*
 * Lists insurance transfer requests supplied by InsuranceRecyclerViewAdapter, with a floating
 * button that opens NewInsuranceTransferActivity. onCreateView inflates the layout, then init
 * finds the views and builds the intent filter and receiver. assign then wires the adapter, the
 * empty-state message, pull-to-refresh and the button. The receiver is registered in onResume and
 * unregistered in onPause, so "transfer insurance broadcast" intents refresh the adapter only
 * while the fragment is resumed.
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
import lorvotro.doseatdealerapp.activity.NewInsuranceTransferActivity;
import lorvotro.listadapters.InsuranceRecyclerViewAdapter;

/**
 * A Fragment listing insurance transfer requests.
 */

public class TransferInsuranceFragment extends Fragment {
    public static final String TAG = "Transfer Insurance Fragment";
    RecyclerView recyclerViewInsuranceTransferRequests;
    InsuranceRecyclerViewAdapter mAdapter;
    TextView textViewMessage;
    FloatingActionButton fab;
    SwipeRefreshLayout swipeRefreshLayout;
    private UploadUpdateBroadcastReceiver mReceiver;
    IntentFilter filter;
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_insurance_transfer, container, false);
        // init must run before assign, because assign uses the views, filter and receiver that
        // init creates.
        init();
        assign();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so each resume and pause pair registers the
        // receiver exactly once.
        getActivity().registerReceiver(mReceiver, filter);
        if (mAdapter != null) {
            mAdapter.refresh();
            // Only the non-empty case switches views here. If the refresh leaves no items, the
            // earlier visibility stays.
            if (mAdapter.getItemCount()>0) {
                recyclerViewInsuranceTransferRequests.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.GONE);
            }
        }
    }

    private void init() {
        recyclerViewInsuranceTransferRequests = view.findViewById(R.id.recyclerViewInsuranceTransferRequests);
        fab = view.findViewById(R.id.fab);
        textViewMessage = view.findViewById(R.id.textViewMessage);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        filter = new IntentFilter("transfer insurance broadcast");
        mReceiver = new UploadUpdateBroadcastReceiver();
    }

    private void assign() {
        recyclerViewInsuranceTransferRequests.setHasFixedSize(true);
        recyclerViewInsuranceTransferRequests.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new InsuranceRecyclerViewAdapter((LorvotroBaseActivity) getActivity(), true);
        recyclerViewInsuranceTransferRequests.setAdapter(mAdapter);
        // The initial state follows the adapter's count at creation: items show the list, and no
        // items show the message formatted with 7 as its argument.
        if (mAdapter.getItemCount()>0) {
            recyclerViewInsuranceTransferRequests.setVisibility(View.VISIBLE);
            textViewMessage.setVisibility(View.GONE);
        }
        else {
            textViewMessage.setVisibility(View.VISIBLE);
            textViewMessage.setText(getString(R.string.no_insurance_transfer_requests, Integer.toString(7)));
            recyclerViewInsuranceTransferRequests.setVisibility(View.GONE);
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.flat_color_alizarin,
                R.color.flat_color_peterriver,
                R.color.flat_color_emerald,
                R.color.flat_color_turquoise,
                R.color.flat_color_sunflower,
                R.color.flat_color_carrot);

        // The spinner is hidden right after the refresh call returns. Which of the list or the
        // message is visible does not change.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mAdapter != null){
                    mAdapter.refresh();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), NewInsuranceTransferActivity.class));
            }
        });

        // The category is added to the same filter object that onResume registers later, so
        // intents carrying the default category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcasts are handled while the fragment
        // is paused.
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Refreshes the adapter on each matching broadcast, without changing the visibility of the
     * list or the message.
     */
    public class UploadUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.refresh();
            }
        }
    }
}
