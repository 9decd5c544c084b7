/*
 * Shows closed auctions from BidReport entries as RecyclerView cards, each built from the JSON
 * string in the report's basic details. onBindViewHolder parses that JSON and fills the card's
 * text and image. It also copies the auction id, the user's bid id, the highest bid and whether
 * the auction ended into the holder, where the click listeners set up in DataHolder read them.
 * Tapping a card opens BikeCertificationDetailsActivity for that auction. The revise button, shown
 * only when the user has a bid, asks for a new price, checks it with BidReportUtil and sends it
 * with ReviseBidPrice, whose error path shows the server's message.
 */
package lorvotro.listadapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import lorvotro.apiclient.PutDataToServer;
import lorvotro.db.BidReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.BikeCertificationDetailsActivity;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.BidReportUtil;
import lorvotro.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecentlyClosedAuctionsListAdapter extends RecyclerView.Adapter<RecentlyClosedAuctionsListAdapter.DataHolder>{

    List<BidReport> bidReports = new ArrayList<>();
    final String TAG = "RecentlyClosedAuctionsListAdapter";
    ParamContextSingleton paramContext;
    LorvotroBaseActivity parentActivity;

    /**
     * Keeps the caller's list object itself rather than a copy; getItemCount and onBindViewHolder
     * read it directly.
     */
    public RecentlyClosedAuctionsListAdapter(LorvotroBaseActivity parentActivity, ArrayList<BidReport> list) {
        this.paramContext = ParamContextSingleton.getInstance();
        this.parentActivity = parentActivity;
        bidReports = list;
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cards are inflated from the activity, so they take its theme; attachToRoot is false
        // because RecyclerView adds the view itself.
        View view = LayoutInflater
                .from(parentActivity)
                .inflate(R.layout.card_view_auctions, parent, false);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(DataHolder holder, int position) {

        try {
            BidReport br = bidReports.get(position);
            JSONObject jobj = new JSONObject(br.getBasicDetails());
            // myBidIndex, when present, is the index of the user's entry in the bids array; for
            // example, 2 selects bids[2]. Without it, both values stay null and the revise button
            // is hidden.
            boolean hasMyBid = jobj.has("myBidIndex");
            Integer myBidIndex = hasMyBid ? jobj.getInt("myBidIndex") : null;
            JSONObject myBidDetails = hasMyBid ? jobj.getJSONArray("bids").getJSONObject(myBidIndex) : null;

            // used by the holder's click listeners
            holder.isAuctionEnded = jobj.getString("auctionStatus").equals("ENDED");
            holder.auctionId = br.getId();
            holder.myBidId = myBidDetails != null ? myBidDetails.getLong("id") : null;
            // A missing bestBid reads as 0, which is displayed below as not available.
            holder.highestBid = jobj.optDouble("bestBid",0);

            String imgUrl = BidReportUtil.getMainPhotoThumbnailUrl(jobj);
            NotificationUtil.printConsoleLog(TAG, "URL: ", imgUrl);
            // Without a URL, any pending Glide load is cleared and the image emptied, so a
            // recycled card does not keep showing the previous bike.
            if(imgUrl != null){
                Glide.with(parentActivity)
                        .load(imgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.anim_placeholder_0)
                        .into(holder.bikeImageView);
            } else {
                Glide.clear(holder.bikeImageView);
                holder.bikeImageView.setImageDrawable(null);
            }

            holder.isRepoBikeView.setText(jobj.getBoolean("isRepoBike")? parentActivity.getResources().getString(R.string.repo_bike):parentActivity.getResources().getString(R.string.individual_bike));
            holder.bikeNameView.setText(jobj.getString("brandName") + " " + jobj.getString("bikeName"));
            // The variant name, or an empty string, followed by the year in parentheses only when
            // the JSON has one.
            holder.variantNameView.setText(jobj.optString("variantName", "") + (jobj.has("year")? " (" + jobj.getInt("year") + ")" : ""));
            holder.regNumView.setText(jobj.getString("registrationNumber").toUpperCase());
            holder.cityView.setText(jobj.getString("cityName"));
            // kmRun is optional; for example, 12000 displays as "12000 Kms", and a missing value
            // hides the view.
            if(jobj.has("kmRun")){
                holder.kmRunView.setVisibility(View.VISIBLE);
            holder.kmRunView.setText(Integer.toString(jobj.getInt("kmRun")) + " Kms");
            }else{
            holder.kmRunView.setVisibility(View.GONE);
            }

            if(hasMyBid){
                holder.reviseBidBtn.setVisibility(View.VISIBLE);
                holder.reviseBidBtn.setText("Revise Bid (Currently ₹" + myBidDetails.getDouble("bidPrice") + ")");
            }
            else {
                holder.reviseBidBtn.setVisibility(View.GONE);
            }

            if(holder.highestBid == 0){
                holder.highestBidView.setText(parentActivity.getResources().getString(R.string.highest_bid) + ": " + parentActivity.getResources().getString(R.string.na));
            }else {
                // numBids is read as a string and gets a plural when above 1; for example, "3"
                // gives "(3 bids)" and "1" gives "(1 bid)".
                holder.highestBidView.setText(parentActivity.getResources().getString(R.string.highest_bid) + ": ₹" + holder.highestBid + " (" + jobj.getString("numBids") + " bid" + ((Integer.parseInt(jobj.getString("numBids")) > 1) ? "s" : "") + ")");
            }

            if(jobj.has("postedSalePrice")){
                holder.custExpectedPriceView.setText(parentActivity.getResources().getString(R.string.cust_expect) + ": ₹" + jobj.getDouble("postedSalePrice"));
            }else {
                holder.custExpectedPriceView.setText(parentActivity.getResources().getString(R.string.cust_expect) + parentActivity.getResources().getString(R.string.na));
            }
            // Made visible again on each successful bind, because a recycled card may have been
            // hidden by an earlier failure.
            holder.itemView.setVisibility(View.VISIBLE);

        }catch(Exception e){
            // a card that cannot show this auction in full is hidden, not left showing the last one
            holder.itemView.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // One card per report in the list held since construction.
        return bidReports.size();
    }


    /**
     * Views are looked up once per card. The listeners attached here read the holder's fields at
     * click time, so they act on whichever auction was bound last.
     */
    class DataHolder extends RecyclerView.ViewHolder {

        ImageView bikeImageView;

        TextView regNumView;
        TextView bikeNameView;
        TextView variantNameView;
        TextView cityView;
        TextView isRepoBikeView;
        TextView highestBidView;

        TextView custExpectedPriceView;
        TextView kmRunView;
        Button reviseBidBtn;
        LinearLayout auctionLayout;

        // used by the click listeners
        double highestBid;
        boolean isAuctionEnded;
        long auctionId;
        Long myBidId;

        public DataHolder(View itemView) {

            super(itemView);

            isRepoBikeView = itemView.findViewById(R.id.is_repo_bike);
            bikeImageView = itemView.findViewById(R.id.bike_image);
            bikeNameView = itemView.findViewById(R.id.bike_name);
            variantNameView = itemView.findViewById(R.id.bike_variant);
            regNumView = itemView.findViewById(R.id.reg_num);
            kmRunView = itemView.findViewById(R.id.kmRun);
            cityView = itemView.findViewById(R.id.city);

            highestBidView = itemView.findViewById(R.id.tv_bid);
            custExpectedPriceView = itemView.findViewById(R.id.cust_expectation_price);
            reviseBidBtn = itemView.findViewById(R.id.revise_bid);

            auctionLayout = itemView.findViewById(R.id.ll_auction_card);
			// The time-remaining section is hidden on every card this adapter creates.
			itemView.findViewById(R.id.ll_time_remaining).setVisibility(View.GONE);

            auctionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, BikeCertificationDetailsActivity.class);
                    // allowToBid carries isAuctionEnded as set by the last bind, and the auction
                    // type is the fixed value 13.
                    intent.putExtra("id", auctionId);
                    intent.putExtra("allowToBid", isAuctionEnded);
                    intent.putExtra("auction type", 13);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivity.startActivity(intent);
                }
            });

            reviseBidBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EditText input = new EditText(parentActivity);
                    AlertDialog.Builder alertDialogBuilder = BidReportUtil.getBidAlertDialog(parentActivity, input);
                    alertDialogBuilder.setPositiveButton(R.string.submit,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                // Input that is not a whole number throws NumberFormatException,
                                // which shows the dialog below instead of sending anything.
                                Integer bidPrice = Integer.parseInt(input.getText().toString());

                                // Only a price that BidReportUtil accepts against the highest bid
                                // is sent; otherwise nothing is sent here.
                                if(BidReportUtil.isValidBid(bidPrice, highestBid, parentActivity)){
                                    JSONObject jobj = new JSONObject();
                                    jobj.put("bidPrice", bidPrice);
                                    String url = "http://dealer-api.example:8080/auctions/#auctionId#/bids/#bidId#/revise";
                                    // The placeholders are filled from the holder; for example,
                                    // auctionId 42 and myBidId 7 give a path ending in
                                    // /auctions/42/bids/7/revise.
                                    url = url.replaceAll("#auctionId#", "" + auctionId).replaceAll("#bidId#", "" + myBidId);
                                    // The request body has the bid price as its only field and is
                                    // sent through PutDataToServer by execute.
                                    new ReviseBidPrice(url, jobj, parentActivity).execute();
                                }

                            }catch(NumberFormatException e){
                                parentActivity.showDialogOk("Bid value should be multiple of ₹500.", false, false, null);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).create().show();

                }
            });
        }

    }

    /**
     * Sends a revised bid; its fields keep the same constructor arguments that are also passed to
     * the superclass.
     */
    class ReviseBidPrice extends PutDataToServer{

        String url;
        JSONObject data;
        LorvotroBaseActivity baseActivity;

        ReviseBidPrice(String url, JSONObject data, LorvotroBaseActivity baseActivity){
            super(url, data, baseActivity);

            this.url = url;
            this.data = data;
            this.baseActivity = baseActivity;
        }

        @Override
        protected void onSuccess() throws Exception{

        }

        @Override
        protected void onError() throws Exception{
            // error, inherited from PutDataToServer, is parsed as JSON and its message field is
            // shown, or an empty string when that field is absent. Text that is not JSON makes the
            // JSONObject constructor throw out of onError.
            parentActivity.showApiCallErrorAlert(new JSONObject(error).optString("message"));
        }
    }


}
