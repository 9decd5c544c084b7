/*
 * Shows a dealer's monthly insurance figures in two lists, comprehensive and third-party.
 * onCreateView inflates the layout, sets up both RecyclerViews and a retry message, then starts
 * GetInsuranceReport. On success each JSON element becomes an InsuranceReportModel, and one shared
 * list backs two ReportAdapter instances that differ only in which cost and count fields they
 * bind. Tapping the message starts a new request.
 */
package lorvotro.doseatdealerapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.db.InsuranceReportModel;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class InsuranceReportFragment extends Fragment {
    TextView tvMessage;
    RecyclerView rvComprehensive, rvThirdParty;
    View view;
    ReportAdapter comprehensiveAdapter, tpAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_insurance_reports, container, false);
        init();
        assign();
        // Runs after init and assign, so the views the task's callbacks touch already exist; a
        // fresh request is made each time the view is created.
        new GetInsuranceReport((LorvotroBaseActivity) getActivity()).execute();
        return view;
    }

    void init() {
        rvComprehensive = view.findViewById(R.id.rvComprehensiveReport);
        rvThirdParty = view.findViewById(R.id.rvThirdPartyReport);
        tvMessage = view.findViewById(R.id.textViewMessage);
    }

    void assign() {
        rvComprehensive.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvThirdParty.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The text is set up front; its visibility comes from the layout until a response arrives.
        tvMessage.setText(getString(R.string.problem_loading_data_click_to_try_again));
        tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new task object rather than re-running an old one.
                new GetInsuranceReport((LorvotroBaseActivity) InsuranceReportFragment.this.getActivity()).execute();
            }
        });
    }

    class GetInsuranceReport extends GetDataFromServer {

        public GetInsuranceReport(LorvotroBaseActivity baseActivity) {
            super("http://api-server.example:8080/insurancerequests/dealers/report", baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            ArrayList<InsuranceReportModel> list = new ArrayList<>();
            try {
                // An empty array sets no adapters and leaves the message's visibility as it was.
                if (getAsJsonArray().length() > 0) {
                    tvMessage.setVisibility(View.GONE);
                    JSONArray array = getAsJsonArray();
                    for (int i = 0; i < array.length(); i++) {
                        // If any element fails to parse, the catch shows the retry message and no
                        // adapters are set, so the partly built list is discarded.
                        list.add(new InsuranceReportModel(array.getJSONObject(i)));
                    }
                    // Both adapters share the same list object; only the boolean flag decides
                    // which fields each shows.
                    comprehensiveAdapter = new ReportAdapter((LorvotroBaseActivity) InsuranceReportFragment.this.getActivity(), list, true);
                    tpAdapter = new ReportAdapter((LorvotroBaseActivity) InsuranceReportFragment.this.getActivity(), list, false);
                    rvComprehensive.setAdapter(comprehensiveAdapter);
                    rvThirdParty.setAdapter(tpAdapter);
                }
            } catch (Exception e) {
                tvMessage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onError() throws Exception {

        }
    }

    /**
     * Binds one InsuranceReportModel per row, showing either the comprehensive or the third-party
     * cost and count.
     */
    class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.DataHolder> {
        ArrayList<InsuranceReportModel> list;
        LorvotroBaseActivity activity;
        boolean isComprehensive;

        public ReportAdapter(LorvotroBaseActivity activity, ArrayList<InsuranceReportModel> list, boolean isComprehensive) {
            this.list = list;
            this.activity = activity;
            this.isComprehensive = isComprehensive;
        }

        @Override
        public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.card_view_insurance_report, parent, false);
            return new DataHolder(view);
        }

        @Override
        public void onBindViewHolder(DataHolder holder, int position) {
            // The month is shown in both modes; numbers go through Integer.toString without
            // formatting, so 12500 shows as "12500".
            holder.tvMonth.setText(list.get(position).getMonth());
            if (isComprehensive) {
                holder.tvCost.setText(Integer.toString(list.get(position).getCompCost()));
                holder.tvCount.setText(Integer.toString(list.get(position).getCompCount()));
            } else {
                holder.tvCost.setText(Integer.toString(list.get(position).getTpCost()));
                holder.tvCount.setText(Integer.toString(list.get(position).getTpCount()));
            }
        }

        @Override
        public int getItemCount() {
            // Both adapters report the same row count because they share one list.
            return list.size();
        }

        class DataHolder extends RecyclerView.ViewHolder {
            TextView tvMonth, tvCount, tvCost;

            /**
             * Looks up the three text views once per holder so that onBindViewHolder only sets
             * text.
             */
            public DataHolder(View itemView) {
                super(itemView);
                tvMonth = itemView.findViewById(R.id.tvMonth);
                tvCount = itemView.findViewById(R.id.tvTotalCount);
                tvCost = itemView.findViewById(R.id.tvTotalCost);
            }
        }
    }
}
