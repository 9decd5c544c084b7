/*
 * Lists live bike auctions as cards built from each report's JSON details, keeps a once-a-second
 * countdown on screen, and lets the dealer open an auction or submit a bid. The constructor starts
 * a Timer that, every second on the UI thread, rewrites the remaining-time text of each holder in
 * countdownTimers; onBindViewHolder adds a holder to that set when its auction has not yet ended.
 * Bids typed into a dialog are checked by BidReportUtil and posted by UpdateBidPrice, whose
 * success sends a local reload broadcast and whose failure shows the server's message. The timer
 * keeps running until cancelAllTimers is called.
 */
package lorvotro.listadapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.BidReportUtil;
import lorvotro.util.DateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LiveAuctionsListAdapter extends RecyclerView.Adapter<LiveAuctionsListAdapter.DataHolder> {

    final LiveAuctionsListAdapter mAdapter = this;
    /**
     * The constructor stores the caller's list itself, not a copy, so changes the caller makes to
     * it show up on the next bind.
     */
    List<BidReport> bidReports = new ArrayList<BidReport>();

    LorvotroBaseActivity parentActivity;
    ParamContextSingleton paramContext = ParamContextSingleton.getInstance();

    /**
     * Holders refreshed on each tick. Adding (in onBindViewHolder) and iterating (in the timer's
     * UI-thread runnable) both happen on the main thread, so the set never changes while the loop
     * walks it.
     */
    Set<DataHolder> countdownTimers = new HashSet<DataHolder>();
    Timer timer;

    public LiveAuctionsListAdapter(final LorvotroBaseActivity parentActivity, List<BidReport> list) {
        timer = new Timer();
        this.parentActivity = parentActivity;
        bidReports = list;
        // Zero delay and a 1000 ms period, so the first tick runs at once and then once per
        // second. The TimerTask runs on the timer's own thread, which is why it hands the view
        // updates to runOnUiThread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Iterator i = countdownTimers.iterator();
                        while(i.hasNext()){
                            DataHolder holder = (DataHolder)i.next();
                            updateBidStatus(holder);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parentActivity).inflate(R.layout.card_view_auctions, parent, false);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(DataHolder holder, int position) {
        // Any parse failure or missing required key below falls into the catch, which hides the
        // whole card.
        try {
            BidReport br = bidReports.get(position);
            holder.auctionId = br.getId();

            JSONObject jobj = new JSONObject(br.getBasicDetails());

            // When present, myBidIndex points into the bids array at this dealer's own bid; for
            // example, a value of 2 selects bids[2], whose bidPrice feeds the button label.
            boolean hasMyBid = jobj.has("myBidIndex");
            Integer myBidIndex = hasMyBid ? jobj.getInt("myBidIndex") : null;
            JSONObject myBidDetails = hasMyBid ? jobj.getJSONArray("bids").getJSONObject(myBidIndex) : null;
            // A missing bestBid becomes 0.0, which is shown as N.A. and is also the value the bid
            // dialog later passes to the validity check.
            holder.highestBid = jobj.optDouble("bestBid", 0.0);

            String imgUrl = BidReportUtil.getMainPhotoThumbnailUrl(jobj);
            {
                // Without a URL the pending Glide load is cleared and the image emptied, so a
                // recycled card does not keep another auction's photo.
                if (imgUrl != null) {
                    Glide.with(this.parentActivity)
                            .load(imgUrl)
                            .centerCrop()
                            .placeholder(R.drawable.anim_placeholder_0)
                            .into(holder.bikeImageView);
                } else {
                    Glide.clear(holder.bikeImageView);
                    holder.bikeImageView.setImageDrawable(null);
                }
            }
            holder.isRepoBikeView.setText(jobj.getBoolean("isRepoBike") ? "Bank vehicle" : "Individual Bike");
            holder.bikeNameView.setText(jobj.getString("brandName") + " " + jobj.getString("bikeName"));
            holder.variantNameView.setText((jobj.optString("variantName", "") + (jobj.has("year") ? " (" + jobj.getInt("year") + ")" : "")));
            holder.regNumView.setText(jobj.getString("registrationNumber").toUpperCase());
            holder.cityView.setText(jobj.getString("cityName"));
            // Both cases get this label replaced a few lines below by literal texts.
            holder.bidNowBtn.setText(parentActivity.getResources().getString(hasMyBid ? R.string.update_bid : R.string.bid_now));

            if(jobj.has("kmRun")){
                holder.kmRunView.setVisibility(View.VISIBLE);
                holder.kmRunView.setText(Integer.toString(jobj.getInt("kmRun")) + " Kms");
            } else {
                holder.kmRunView.setVisibility(View.GONE);
            }

            if(hasMyBid){
                holder.bidNowBtn.setText("Update bid (Currently ₹" + myBidDetails.getDouble("bidPrice") + ")");
            } else {
                holder.bidNowBtn.setText("ADD YOUR BID NOW");
            }
            if(holder.highestBid == 0.0){
                holder.highestBidView.setText("Highest Bid: N.A.");
            } else {
                // numBids arrives as a string and is parsed only to choose the plural; "1" gives
                // "(1 bid)" and "3" gives "(3 bids)".
                holder.highestBidView.setText("Highest Bid: ₹" + holder.highestBid + " (" + jobj.getString("numBids") + " bid" + (Integer.parseInt(jobj.getString("numBids")) > 1 ? "s" : ""  ) + ")");
            }
            if(jobj.has("postedSalePrice"))
                holder.custExpectedPriceView.setText("Cust. Expct.: ₹" + jobj.getDouble("postedSalePrice"));
            else
                holder.custExpectedPriceView.setText("Cust. Expct.: N.A.");

            int auctionEndTime = jobj.getInt("onlineEndTime");
            holder.auctionEndTime = auctionEndTime;


            // Auctions that have already ended are not added; nothing in this adapter removes a
            // holder from the set once it is in.
            if (DateUtil.currTimeInSeconds() < auctionEndTime) {
                countdownTimers.add(holder);
            }
            holder.itemView.setVisibility(View.VISIBLE);

        } catch(Exception e) {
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
     * Holds the auction id, end time and highest bid from the last bind, so the click listeners,
     * attached once in the constructor, act on whichever auction the card shows now.
     */
    public class DataHolder extends  RecyclerView.ViewHolder {
        ImageView bikeImageView;
        TextView bikeNameView, variantNameView, regNumView, kmRunView, cityView, highestBidView, timeRemainingView, isRepoBikeView, custExpectedPriceView;
        long auctionEndTime;
        Button bidNowBtn;
        long auctionId;
        double highestBid;

        public DataHolder(View itemView) {
            super(itemView);

            this.bikeImageView = itemView.findViewById(R.id.bike_image);
            this.bikeNameView = itemView.findViewById(R.id.bike_name);
            this.variantNameView = itemView.findViewById(R.id.bike_variant);
            this.isRepoBikeView = itemView.findViewById(R.id.is_repo_bike);
            this.regNumView = itemView.findViewById(R.id.reg_num);
            this.kmRunView = itemView.findViewById(R.id.kmRun);
            this.cityView = itemView.findViewById(R.id.city);
            this.highestBidView = itemView.findViewById(R.id.tv_bid);
            this.timeRemainingView = itemView.findViewById(R.id.time_remaining);
            this.bidNowBtn = itemView.findViewById(R.id.revise_bid);
            this.custExpectedPriceView = itemView.findViewById(R.id.cust_expectation_price);

            itemView.findViewById(R.id.ll_auction_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen with this auction's id, bidding allowed and auction
                    // type 12, with FLAG_ACTIVITY_NEW_TASK set on the intent.
                    Intent intent = new Intent(parentActivity, BikeCertificationDetailsActivity.class);
                    intent.putExtra("id", DataHolder.this.auctionId);
                    intent.putExtra("allowToBid", true);
                    intent.putExtra("auction type", 12);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivity.startActivity(intent);
                }
            });

            bidNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText input = new EditText(parentActivity);
                    AlertDialog.Builder alertDialogBuilder = BidReportUtil.getBidAlertDialog(parentActivity, input);
                    alertDialogBuilder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Input that does not parse as an int, such as an empty field, a
                                // decimal or a number too large, ends in the multiple-of-₹500
                                // message.
                                Integer bidPrice = Integer.parseInt(input.getText().toString());
                                // highestBid and auctionId are read from the holder at tap time,
                                // so they reflect the card's latest bind.
                                if (BidReportUtil.isValidBid(bidPrice, highestBid, parentActivity)) {
                                    JSONObject jobj = new JSONObject();
                                    jobj.put("bidPrice", bidPrice);
                                    String url = "http://api.example:8080/auctions/#auctionId#/bids";
                                    // The #auctionId# placeholder is replaced with this card's
                                    // auction id before posting.
                                    url = url.replace("#auctionId#", auctionId + "");
                                    new UpdateBidPrice(url, jobj, parentActivity).execute();
                                }
                            } catch(NumberFormatException e){
                                parentActivity.showDialogOk("Bid value should be multiple of ₹500.", false, false, null);
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    alertDialogBuilder.create().show();
                }
            });
            // Fills the remaining-time text once at creation, before any bind has set
            // auctionEndTime, so it formats the default value 0.
            updateBidStatus(this);
        }
    }

    /**
     * Receives the absolute end time in seconds, the same scale compared against
     * DateUtil.currTimeInSeconds during binding, and leaves formatting to DateUtil.
     */
    private void updateBidStatus(DataHolder holder) {
        long auctionEndTime = holder.auctionEndTime;
        String hourStr = DateUtil.convertToHoursStr(auctionEndTime);
        holder.timeRemainingView.setText(hourStr);
    }

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so this adapter's countdown cannot
     * restart after this call.
     */
    public void cancelAllTimers() {
        timer.cancel();
    }

    class UpdateBidPrice extends PostDataToServer {
        String url;
        JSONObject data;
        LorvotroBaseActivity baseActivity;

        UpdateBidPrice(String url, JSONObject data, LorvotroBaseActivity baseActivity) {
            super(url, data, baseActivity);
            this.url = url;
            this.data = data;
            this.baseActivity = baseActivity;
        }

        /**
         * Only sends the local reload broadcast; this adapter's own list is left unchanged here.
         */
        @Override
        protected void onSuccess() throws Exception {
            Intent intent = new Intent("com.lorvotro.doseatdealerapp.realoadbids");
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(parentActivity);
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        protected void onError() throws Exception {
            // The error text inherited from PostDataToServer is parsed as JSON, so a body that is
            // not JSON makes this constructor throw out of onError instead of showing an alert.
            JSONObject errorJson = new JSONObject(this.error);
            parentActivity.showApiCallErrorAlert(errorJson.optString("message"));
        }
    }
}
