/*
 * Shows one card per stored insurance record, with the upload status of each attached document,
 * and lets the user restart a stalled upload. The constructor picks one of two data services from
 * the isTransfer flag and loads the list from it, and refresh later reloads from that same service
 * and redraws. onBindViewHolder turns each record's status strings into section visibility,
 * colours and labels, and decides whether the retry link appears. Tapping retry starts the
 * InsuranceSync service with the record's id and a mode string, so the upload work itself happens
 * outside this adapter.
 */
package lorvotro.listadapters;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorvotro.background.InsuranceSync;
import lorvotro.db.Insurance;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.enums.InsuranceStatusDb;
import lorvotro.service.InsuranceService;
import lorvotro.service.InsuranceTransferService;

import java.io.File;
import java.util.ArrayList;

/**
 * The constructor creates only the service that matches isTransfer, and refresh reads that same
 * service, so the flag has to stay as it was at construction or refresh would reach a service that
 * was never created.
 */
public class InsuranceRecyclerViewAdapter extends  RecyclerView.Adapter<InsuranceRecyclerViewAdapter.DataObjectHolder>{

    /**
     * Set once at construction; it chooses the data service, hides the ID sections in
     * onBindViewHolder and picks the mode string sent to InsuranceSync.
     */
    boolean isTransfer;
    /**
     * refresh replaces this list as a whole instead of editing it; adapter positions index
     * straight into it, so a swap has to be followed by notifyDataSetChanged.
     */
    ArrayList<Insurance> insuranceList;
    LorvotroBaseActivity activity;
    InsuranceService insuranceService;
    InsuranceTransferService insuranceTransferService;

    /**
     * Non-static inner class, so the retry listener reads the adapter's current insuranceList and
     * isTransfer at click time rather than values captured when the card was bound.
     */
    public class DataObjectHolder extends  RecyclerView.ViewHolder {

        TextView textViewRegistrationNumber, textViewPreviousInsurance, textViewPreviousInsuranceStatus, textViewRC, textViewRCStatus, textViewRetry, tvID2, tvID2Status;
        LinearLayout llId2, llRC, llPreviousInsurance;

        public DataObjectHolder(View itemView, final LorvotroBaseActivity activity){
            super(itemView);

            this.textViewRegistrationNumber = itemView.findViewById(R.id.textViewRegistrationNumber);
            this.textViewRC = itemView.findViewById(R.id.textViewRC);
            this.textViewRCStatus = itemView.findViewById(R.id.textViewRCStatus);
            this.textViewPreviousInsurance = itemView.findViewById(R.id.textViewPreviousInsurance);
            this.textViewPreviousInsuranceStatus = itemView.findViewById(R.id.textViewPreviousInsuranceStatus);
            this.textViewRetry = itemView.findViewById(R.id.textViewRetry);
            this.tvID2 = itemView.findViewById(R.id.textViewID2);
            this.tvID2Status = itemView.findViewById(R.id.textViewID2Status);
            this.llId2 = itemView.findViewById(R.id.llID2);
            this.llRC = itemView.findViewById(R.id.llRC);
            this.llPreviousInsurance = itemView.findViewById(R.id.llPreviousInsurance);

            // The listener is attached once per holder, not on every bind; getAdapterPosition
            // resolves which record the recycled card shows at the moment of the tap.
            this.textViewRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id extra names the record, and the second extra tells the service which
                    // kind it is: TRANSFER when the adapter was built for transfers, NEW
                    // otherwise.
                    Intent i = new Intent(activity.getApplicationContext(), InsuranceSync.class);
                    i.putExtra("id", insuranceList.get(getAdapterPosition()).getId());
                    if(isTransfer){
                        i.putExtra("insurance transfer upload intent", "TRANSFER");
                    } else {
                        i.putExtra("insurance transfer upload intent", "NEW");
                    }
                    activity.startService(i);
                }
            });
        }
    }

    public InsuranceRecyclerViewAdapter(LorvotroBaseActivity activity, boolean isTransfer){
        this.activity = activity;
        this.isTransfer = isTransfer;

        // Each branch creates the service for its mode and takes the initial list from that
        // service's getAll.
        if(isTransfer){
            this.insuranceTransferService = new InsuranceTransferService(activity);
            this.insuranceList = insuranceTransferService.getAll();
            this.insuranceTransferService.filter(7);
        } else {
            this.insuranceService = new InsuranceService(activity);
            this.insuranceList = insuranceService.getAll();
            this.insuranceService.filter(7);
        }

    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both modes inflate the same card layout; which sections are shown is decided per bind.
        View view = LayoutInflater.from(activity).inflate(R.layout.card_view_insurance_transfer, parent, false);
        return new DataObjectHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {

        // Starts false on every bind because holders are recycled; any PENDING document found
        // below turns it on, and it alone decides the retry link's visibility at the end.
        boolean retryFlag = false;
        Insurance insurance = insuranceList.get(position);
        holder.textViewRegistrationNumber.setText("Registration number: " + insurance.getRegNo());
        // Transfer records hide the previous-insurance and ID2 sections; their RC section is
        // filled only by the shared block after this if/else.
        if(isTransfer){
            holder.llPreviousInsurance.setVisibility(View.GONE);
            holder.llId2.setVisibility(View.GONE);

        } else {
            // Each document section follows one pattern: NA hides the section, PENDING paints it
            // red, shows the file name and asks for retry, FILE_DELETED paints it red with N.A.,
            // and any other status paints it green with the file name.
            if(!insurance.getRCUploadstatus().equals(InsuranceStatusDb.NA.toString())) {
                holder.textViewRCStatus.setText(insurance.getId1Status());
                holder.llRC.setVisibility(View.VISIBLE);
                if(insurance.getRCUploadstatus().equals(InsuranceStatusDb.PENDING.toString())){
                    retryFlag = true;
                    holder.textViewRCStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
                    holder.textViewRCStatus.setText(InsuranceStatusDb.PENDING.toString());
                    // Only the last path segment is shown; for example, a path /a/b/rc.jpg
                    // displays as rc.jpg.
                    holder.textViewRC.setText("RC:\n" + (new File(insurance.getPhotoRCPath())).getName());
                } else if(insurance.getRCUploadstatus().equals(InsuranceStatusDb.FILE_DELETED.toString())){
                    holder.textViewRCStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
                    holder.textViewRC.setText("RC: N.A.");
                    holder.textViewRCStatus.setText("File deleted");
                } else {
                    holder.textViewRCStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_emerald));
                    holder.textViewRCStatus.setText(insurance.getRCUploadstatus());
                    holder.textViewRC.setText("RC:\n" + (new File(insurance.getPhotoRCPath())).getName());
                }
            } else{
                holder.llRC.setVisibility(View.GONE);
            }

            if(!insurance.getId1Status().equals(InsuranceStatusDb.NA.toString())) {
                holder.textViewPreviousInsuranceStatus.setText(insurance.getId1Status());
                holder.llPreviousInsurance.setVisibility(View.VISIBLE);
                if(insurance.getId1Status().equals(InsuranceStatusDb.PENDING.toString())){
                    retryFlag = true;
                    holder.textViewPreviousInsuranceStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
                    holder.textViewPreviousInsuranceStatus.setText(insurance.getId1Status());
                    holder.textViewPreviousInsurance.setText("ID1:\n" + (new File(insurance.getId1Path())).getName());
                } else if(insurance.getId1Status().equals(InsuranceStatusDb.FILE_DELETED.toString())){
                    holder.textViewPreviousInsuranceStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
                    holder.textViewPreviousInsurance.setText("ID1: N.A.");
                    holder.textViewPreviousInsuranceStatus.setText("File deleted");
                } else {
                    holder.textViewPreviousInsuranceStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_emerald));
                    holder.textViewPreviousInsuranceStatus.setText(insurance.getId1Status());
                    holder.textViewPreviousInsurance.setText("ID1:\n" + (new File(insurance.getId1Path())).getName());
                }
            } else{
                holder.llPreviousInsurance.setVisibility(View.GONE);
            }

            if(!insurance.getId2Status().equals(InsuranceStatusDb.NA.toString())) {
                holder.tvID2Status.setText(insurance.getId2Status());
                holder.llId2.setVisibility(View.VISIBLE);
                if(insurance.getId2Status().equals(InsuranceStatusDb.PENDING.toString())){
                    retryFlag = true;
                    holder.tvID2Status.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
                    holder.tvID2Status.setText(insurance.getId2Status());
                    holder.tvID2.setText("ID2:\n" + (new File(insurance.getId2Path())).getName());
                } else if(insurance.getId2Status().equals(InsuranceStatusDb.FILE_DELETED.toString()) || insurance.getId2Status().equals(InsuranceStatusDb.NA.toString())){
                    holder.tvID2Status.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
                    holder.tvID2.setText("ID2: N.A.");
                    holder.tvID2Status.setText(insurance.getId2Status());
                } else {
                    holder.tvID2Status.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_emerald));
                    holder.tvID2Status.setText(insurance.getId2Status());
                    holder.tvID2.setText("ID2:\n" + (new File(insurance.getId2Path())).getName());
                }
            } else {
                holder.llId2.setVisibility(View.GONE);
            }
        }


        // Runs in both modes after the branch above, so for non-transfer records it repaints the
        // RC section a second time, and its texts, such as "RC booklet: N.A." and "File Deleted",
        // are the ones left on screen.
        if(insurance.getRCUploadstatus().equals(InsuranceStatusDb.PENDING.toString())){
            if(!retryFlag) retryFlag = true;
            holder.textViewRCStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
            holder.textViewRCStatus.setText(insurance.getRCUploadstatus());
            holder.textViewRC.setText("RC:\n" + (new File(insurance.getPhotoRCPath())).getName());
        } else if(insurance.getRCUploadstatus().equals(InsuranceStatusDb.FILE_DELETED.toString())){
            holder.textViewRCStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_alizarin));
            holder.textViewRC.setText("RC booklet: N.A.");
            holder.textViewRCStatus.setText("File Deleted");
        } else if(!insurance.getRCUploadstatus().equals(InsuranceStatusDb.NA.toString())) {
            holder.textViewRCStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.flat_color_emerald));
            holder.textViewRCStatus.setText(insurance.getRCUploadstatus());
            holder.textViewRC.setText("RC:\n" + (new File(insurance.getPhotoRCPath())).getName());

        }
        // Visibility is set in both directions because a recycled holder may still show the retry
        // link from its previous record.
        if(retryFlag)
            holder.textViewRetry.setVisibility(View.VISIBLE);
        else
            holder.textViewRetry.setVisibility(View.GONE);
    }
    /**
     * Reloads from the service chosen at construction and redraws every card; no per-item change
     * notifications are sent.
     */
    public void refresh(){
        if(isTransfer){
            this.insuranceList = this.insuranceTransferService.getAll();
        } else {
            this.insuranceList = this.insuranceService.getAll();
        }
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return insuranceList.size();
    }
}
