/*
 * Shows each BidReport as an auction card by parsing its basic-details JSON string in
 * onBindViewHolder. A single Timer, started in the constructor, fires every second. Each tick is
 * moved onto the UI thread and refreshes the time-remaining label of every holder in
 * countdownTimers. Binding adds a holder to that set when its auction has not ended yet. Click
 * listeners are built once per holder and read auctionId and highestBid when clicked, so they act
 * on the auction bound last. The bid button opens a dialog, checks the amount and posts it through
 * UpdateBidPrice. The timer keeps running until cancelAllTimers is called.
 */
package lorvotro.listadapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import lorvotro.apiclient.PostDataToServer;
import lorvotro.db.BidReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.BikeCertificationDetailsActivity;
import lorvotro.doseatdealerapp.activity.BikeImageSlideshowActivity;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.BidReportUtil;
import lorvotro.util.DateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingRepoAuctionsListAdapter extends RecyclerView.Adapter<UpcomingRepoAuctionsListAdapter.DataHolder> {
    final UpcomingRepoAuctionsListAdapter mAdapter = this;
    List<BidReport> bidReports = new ArrayList<BidReport>();
    LorvotroBaseActivity parentActivity;
    /**
     * Holders whose label each tick refreshes. Being a set, binding the same recycled holder again
     * does not add it twice. It is only touched on the UI thread: the timer task posts there, and
     * RecyclerView binds there.
     */
    Set<DataHolder> countdownTimers = new HashSet<>();
    /**
     * Runs its tasks on its own background thread, which cannot touch views directly.
     */
    Timer timer = new Timer();
    ParamContextSingleton paramContext = ParamContextSingleton.getInstance();

    public UpcomingRepoAuctionsListAdapter(LorvotroBaseActivity activity, List<BidReport> bidReports) {
        parentActivity = activity;
        this.bidReports = bidReports;
        final LorvotroBaseActivity parentActivityFinal = parentActivity;
        // An initial delay of 0 and a period of 1000 ms give one tick right away and then one each
        // second. Posting through runOnUiThread lets the task set TextViews, and the set is
        // iterated on the same thread that adds to it.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                parentActivityFinal.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (DataHolder holder : countdownTimers) {
                            updateBidStatus(holder);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing parent
        // still gives the card its layout params.
        View view = LayoutInflater.from(parentActivity).inflate(R.layout.card_view_upcoming_repo_auctions, parent, false);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(DataHolder holder, int position) {
        try {
            BidReport br = bidReports.get(position);
            // Stored on the holder so the listeners made in the DataHolder constructor send the id
            // of the auction bound now.
            holder.auctionId = br.getId();
            JSONObject jobj = new JSONObject(br.getBasicDetails());
            Log.e("BasicDetails", jobj.toString());
            // BidReportService.add sets myBidIndex only when the report had a "bids" array. Null
            // means the user has no bid on this auction, so myBidDetails stays null and is never
            // read.
            Integer myBidIndex = (jobj.has("myBidIndex")) ? jobj.getInt("myBidIndex") : null;
            JSONObject myBidDetails = (myBidIndex != null) ? jobj.getJSONArray("bids").getJSONObject(myBidIndex) : null;

            // A missing bestBid becomes 0, which later shows as "N.A." and is the value the bid
            // dialog checks against.
            holder.highestBid = jobj.optDouble("bestBid", 0);

            String imgUrl = BidReportUtil.getMainPhotoThumbnailUrl(jobj);
            if (imgUrl != null) {
                Glide.with(parentActivity)
                        .load(imgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.anim_placeholder_0)
                        .into(holder.bikeImageView);
            } else {
                // Cancels any pending load for this recycled ImageView, so an earlier auction's
                // photo cannot arrive later and replace the blank.
                Glide.clear(holder.bikeImageView);
                holder.bikeImageView.setImageDrawable(null);
            }
            holder.tvBankName.setText(jobj.getString("bankName"));
            holder.bikeNameView.setText(jobj.getString("brandName") + " " + jobj.getString("bikeName"));
            holder.variantNameView.setText(jobj.optString("variantName", "") + (jobj.has("year") ? " (" + jobj.getInt("year") + ")" : ""));
            holder.regNumView.setText(jobj.getString("registrationNumber").toUpperCase());
            holder.cityView.setText(jobj.getString("cityName"));
            holder.bidNowBtn.setText(parentActivity.getResources().getString((myBidIndex!=null) ? R.string.update_bid : R.string.bid_now));
            try
            {
                // yardName is optional here: when it is missing the field is blanked and the card
                // stays visible, unlike the required keys above, whose absence hides the card.
                holder.tvYard.setText(jobj.getString("yardName"));
            }
            catch (JSONException je)
            {
                holder.tvYard.setText("");
                je.printStackTrace();
            }
            if (jobj.has("kmRun"))
                holder.kmRunView.setText(Integer.toString(jobj.getInt("kmRun")) + " Kms");
            else
                holder.kmRunView.setText("");

            // Replaces the text set above with the user's own amount. Concatenating a double keeps
            // the decimal part: a bidPrice of 25000 shows "Update bid (Currently ₹25000.0)".
            if(myBidIndex!=null){
                holder.bidNowBtn.setText("Update bid (Currently ₹" + myBidDetails.getDouble("bidPrice") + ")");
            } else {
                holder.bidNowBtn.setText("ADD YOUR BID NOW");
            }

            // numBids is read as a string and parsed, and the plural is added only above 1: "3"
            // gives "(3 bids)" and "1" gives "(1 bid)". It is only read when a best bid exists.
            if (holder.highestBid == 0D)
                holder.highestBidView.setText("Highest Bid: N.A.");
            else
                holder.highestBidView.setText("Highest Bid: ₹" + holder.highestBid + " (" + jobj.getString("numBids") + " bid" + ((Integer.parseInt(jobj.getString("numBids")) > 1) ? "s" : "") + ")");

            if(jobj.has("postedSalePrice"))
                holder.custExpectedPriceView.setText("Reserve Price: ₹" + jobj.getDouble("postedSalePrice"));
            else
                holder.custExpectedPriceView.setText("Reserve Price: N.A.");

            // onlineEndTime is in seconds, the same unit as DateUtil.currTimeInSeconds. Only
            // auctions that are still running are added. A holder already in the set is never
            // removed here, so it keeps ticking after being rebound.
            int auctionEndTime = jobj.getInt("onlineEndTime");
            holder.auctionEndTime = auctionEndTime;
            if (DateUtil.currTimeInSeconds() < auctionEndTime)
                countdownTimers.add(holder);

            // Only the exact value "ORIGINAL" gets the original-RC icon. Any other value, or no
            // key at all, gets the other icon.
            if (jobj.has("rcStatus")){
                if(jobj.getString("rcStatus").equals("ORIGINAL")){
                    holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rc_origional));
                } else {
                    holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rcna));
                }
            } else {
                holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rcna));
            }
            // Needed because a recycled holder may still be GONE from an earlier bind that failed.
            holder.itemView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // a card that cannot show this auction in full is hidden, not left showing the last one
            holder.itemView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return bidReports.size();
    }

    /**
     * Holds the card's views plus the values of the auction bound last: its id, its end time in
     * seconds and its best bid.
     */
    public class DataHolder extends RecyclerView.ViewHolder {
        long auctionId;
        ImageView bikeImageView;
        TextView bikeNameView;
        TextView variantNameView;
        TextView tvBankName;
        TextView regNumView;
        TextView rcStatus;
        TextView kmRunView;
        TextView cityView;
        TextView highestBidView;
        TextView timeRemainingView;
        Button bidNowBtn;
        TextView custExpectedPriceView;
        long auctionEndTime;
        long auctionStartTime;
        double highestBid;
        ImageView ivRcStatus;
        TextView tvYard;

        public DataHolder(View itemView) {
            super(itemView);
            bikeImageView = itemView.findViewById(R.id.bike_image);
            bikeNameView = itemView.findViewById(R.id.bike_name);
            variantNameView = itemView.findViewById(R.id.bike_variant);
            tvBankName = itemView.findViewById(R.id.tv_bank_name);
            regNumView = itemView.findViewById(R.id.reg_num);
            rcStatus = itemView.findViewById(R.id.rcStatus);
            kmRunView = itemView.findViewById(R.id.kmRun);
            cityView = itemView.findViewById(R.id.city);
            highestBidView = itemView.findViewById(R.id.tv_bid);
            timeRemainingView = itemView.findViewById(R.id.time_remaining);
            bidNowBtn = itemView.findViewById(R.id.revise_bid);
            custExpectedPriceView = itemView.findViewById(R.id.cust_expectation_price);
            ivRcStatus = itemView.findViewById(R.id.ivRcStatus);
            tvYard = itemView.findViewById(R.id.tvYard);

            itemView.findViewById(R.id.ll_auction_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FLAG_ACTIVITY_NEW_TASK starts the details screen in a new task. allowToBid
                    // is always true from this list.
                    Intent intent = new Intent(parentActivity, BikeCertificationDetailsActivity.class);
                    intent.putExtra("id", auctionId);
                    intent.putExtra("allowToBid", true);
                    intent.putExtra("auction type", 15);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivity.startActivity(intent);
                }
            });

            bikeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, BikeImageSlideshowActivity.class);
                    intent.putExtra("id", auctionId);
                    parentActivity.startActivity(intent);
                }
            });

            bidNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same EditText is passed to the dialog builder and read again when Submit
                    // is pressed.
                    final EditText input = new EditText(parentActivity);
                    AlertDialog.Builder alertDialogBuilder = BidReportUtil.getBidAlertDialog(parentActivity, input);

                    alertDialogBuilder
                            .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Empty, non-numeric or out-of-int-range input makes
                                        // parseInt throw NumberFormatException, which is handled
                                        // below by an info dialog.
                                        Integer bidPrice = Integer.parseInt(input.getText().toString());
                                        // Checks against the highestBid captured at the last bind,
                                        // not a fresh value. A request is sent only when the check
                                        // passes.
                                        if (BidReportUtil.isValidBid(bidPrice, highestBid, parentActivity)) {
                                            JSONObject jobj = new JSONObject();
                                            jobj.put("bidPrice", bidPrice);
                                            String url = "http://auctions.example:8080/repoauctions/#auctionId#/bids";
                                            // The #auctionId# token becomes the decimal id, so
                                            // auction 42 posts to the path /repoauctions/42/bids.
                                            url = url.replace("#auctionId#", "" + auctionId);
                                            (new UpdateBidPrice(url, jobj, parentActivity)).execute();
                                        }
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        parentActivity.showDialogOk("Bid value should be multiple of ₹500.", false, false, null);
                                    }
                                    catch (Exception e)
                                    {
                                        // Any other failure is only logged; the dialog closes and
                                        // nothing is sent.
                                        e.printStackTrace();
                                    }
                                }
                            }).create().show();
                }
            });

            // Runs before any bind, so auctionEndTime is still 0 and the label shows whatever
            // DateUtil gives for 0. The first timer tick or bind sets it properly.
            updateBidStatus(this);
        }
    }

    /**
     * Turns the stored end time (seconds) into the label text through DateUtil. It is called from
     * the UI-thread tick and from the holder constructor.
     */
    private void updateBidStatus(DataHolder holder) {
        long auctionEndTime = holder.auctionEndTime;
        String hourStr = DateUtil.convertToHoursStr(auctionEndTime);
        holder.timeRemainingView.setText(hourStr);
    }

    /**
     * Stops the timer thread for good, since a cancelled Timer cannot be rescheduled. Until this
     * is called, the thread keeps ticking and its task keeps a reference to the activity.
     */
    public void cancelAllTimers()
    {
        timer.cancel();
    }

    /**
     * Posts the bid JSON through PostDataToServer. It relies on that class to call onSuccess or
     * onError and to fill the inherited error field.
     */
    class UpdateBidPrice extends PostDataToServer {
        JSONObject data;
        String url;
        LorvotroBaseActivity baseActivity;

        UpdateBidPrice(String url, JSONObject data, LorvotroBaseActivity baseActivity) {
            super(url, data, baseActivity);
            this.url = url;
            this.data = data;
            this.baseActivity = baseActivity;
        }

        @Override
        protected void onSuccess() throws Exception {
        }

        @Override
        protected void onError() throws Exception {
            // The error body is parsed as JSON, and its message is shown; a body with no message
            // shows an empty string. A body that is not JSON makes this throw JSONException.
            parentActivity.showApiCallErrorAlert(new JSONObject(error).optString("message"));
        }
    }
}
