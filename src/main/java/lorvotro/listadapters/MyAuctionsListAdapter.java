/*
 * Shows auction reports as cards with a bike thumbnail, registration number, highest bid or a
 * no-bid message, and a live countdown to the auction's end. onBindViewHolder fills each card from
 * an AuctionReport, parses its photo and bid JSON through getImgUrl and getBidValue, stores the
 * end time on the holder and registers holders of running auctions in countdownTimers. A
 * java.util.Timer fires every second and calls updateAuctionStatus on the UI thread for each
 * registered holder, so the countdown moves without rebinding. The timer keeps firing until
 * cancelAllTimers is called.
 */
package lorvotro.listadapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import lorvotro.db.AuctionReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.DateUtil;
import lorvotro.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAuctionsListAdapter extends RecyclerView.Adapter<MyAuctionsListAdapter.DataHolder>  {

    /**
     * These are passed through parentActivity.toLocaleStr before display: the first when the
     * highest bid is above zero, otherwise one of the other two depending on whether the auction
     * is still running.
     */
    static final String BID_RECEIVED_MSG = "Congratulations, you have received the best offer";
    static final String NO_BID_MSG_CLOSED_AUCTION = "Oops! You did not receive any bid";
    static final String NO_BID_MSG_RUNNING_AUCTION = "The auction is running, and no bids received yet.";
    static final String CLOSES_IN = "CLOSES IN";
    static final String CLOSED = "CLOSED";

    /**
     * The constructor replaces this empty list with the caller's list reference, so getItemCount
     * and onBindViewHolder see the caller's later changes to it.
     */
    List<AuctionReport> auctionReports = new ArrayList<>();
    LorvotroBaseActivity parentActivity;
    ParamContextSingleton paramContext = ParamContextSingleton.getInstance();
    /**
     * Read and added to only on the UI thread (in runOnUiThread and onBindViewHolder), so a tick's
     * iteration never overlaps an add; being a set, a rebound holder is not registered twice.
     */
    Set<DataHolder> countdownTimers = new HashSet<>();
    Timer timer = new Timer();

    public MyAuctionsListAdapter(LorvotroBaseActivity parentActivity, List<AuctionReport> list) {
        this.parentActivity = parentActivity;
        this.auctionReports = list;

        final LorvotroBaseActivity parentActivityFinal = parentActivity;
        // refresh the countdown of every running auction once a second
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, and views may only be changed on
                // the UI thread, so each tick posts its work there.
                parentActivityFinal.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (DataHolder holder : countdownTimers) {
                            updateAuctionStatus(holder);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * auctionEndTime is set by onBindViewHolder before the first countdown update and is read by
     * updateAuctionStatus on every tick.
     */
    public class DataHolder extends RecyclerView.ViewHolder {

        ImageView bikeImageView;
        TextView regNumView;
        TextView bidStatusView;
        ImageView bidStatusIconView;
        LinearLayout bidValueContainer;
        TextView bidValueView;
        TextView noBidOfferView;
        TextView auctionStatusView;
        TextView auctionTimeView;
        long auctionEndTime;

        public DataHolder(View itemView) {
            super(itemView);
            bikeImageView = itemView.findViewById(R.id.bike_image);
            regNumView = itemView.findViewById(R.id.registration_number);
            bidStatusView = itemView.findViewById(R.id.bid_status);
            bidStatusIconView = itemView.findViewById(R.id.bid_status_icon);
            bidValueContainer = itemView.findViewById(R.id.bid_value_container);
            bidValueView = itemView.findViewById(R.id.bid_value);
            noBidOfferView = itemView.findViewById(R.id.no_bid_offer_msg);
            auctionStatusView = itemView.findViewById(R.id.auction_status);
            auctionTimeView = itemView.findViewById(R.id.auction_time);
        }
    }


    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parentActivity).inflate(R.layout.card_view_my_auctions, parent, false);
        return new DataHolder(v);
    }


    @Override
    public void onBindViewHolder(DataHolder holder, int position) {
        try {
            AuctionReport ar = auctionReports.get(position);
            // A photo string that is not a JSON array gives no image, as an empty array does.
            String imgUrl = getImgUrl(ar.getPhotoJarrayStr());
            if (imgUrl != null) {
                holder.bikeImageView.setVisibility(View.VISIBLE);
                Glide
                        .with(parentActivity)
                        .load(imgUrl)
                        .placeholder(R.drawable.anim_placeholder_0)
                        .centerCrop()
                        .into(holder.bikeImageView);
            } else {
                // Hiding the view keeps a recycled card from showing another bike's photo; a later
                // bind with a URL makes it visible again.
                holder.bikeImageView.setVisibility(View.GONE);
            }

            holder.regNumView.setText(parentActivity.toLocaleStr("Registration number") + ": " + ar.getRegNum());

            long auctionEndTime = ar.getEndTime();
            // Running means now is strictly before the end time; at equality the auction counts as
            // closed and the holder is not registered.
            boolean isAuctionRunning = DateUtil.currTimeInSeconds() < auctionEndTime? true : false;
            // Zero means no usable bid and switches all four views below to the no-bid state; a
            // bid of 800 shows " ₹800/-".
            int bidValue = getBidValue(ar.getBidJarrayStr());
            holder.bidValueView.setText(" ₹" + bidValue + "/-");
            holder.bidStatusView.setText(bidValue > 0?
                                        parentActivity.toLocaleStr(BID_RECEIVED_MSG) :
                                            parentActivity.toLocaleStr(isAuctionRunning?NO_BID_MSG_RUNNING_AUCTION : NO_BID_MSG_CLOSED_AUCTION));
            holder.bidStatusIconView.setImageResource(bidValue > 0? R.drawable.happy_96 : R.drawable.sad_96);
            holder.bidValueContainer.setVisibility(bidValue > 0? View.VISIBLE : View.GONE);
            holder.noBidOfferView.setVisibility(bidValue > 0? View.GONE : View.VISIBLE);
            holder.auctionEndTime = auctionEndTime;
            // Fills the countdown at once, since the next tick can be up to a second away.
            updateAuctionStatus(holder);
            //start timer if auction is running
            if (isAuctionRunning) {
                // A recycled holder stays registered, and later ticks use the end time from its
                // latest bind.
                countdownTimers.add(holder);
            }
        } catch(Exception e) {
            // An exception ends the bind at that step; views not yet set keep the holder's
            // previous values.
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return auctionReports.size();
    }


    /**
     * Returns the thumbnail URL for the photo flagged isMain, or the last such photo when several
     * are flagged, else the first photo. Returns null when neither yields one. An empty array
     * makes index 0 throw, so the result is null and the image is hidden; so does a string that
     * is not a JSON array.
     */
    private String getImgUrl(String photosJArrayStr) {
        String imgUrl = null, relativeUrl = null;
        try {
            JSONArray jArray = new JSONArray(photosJArrayStr);
            // A flagged photo without relativeUrl is skipped; an isMain that getBoolean cannot
            // read throws, and the method returns null.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jobj = jArray.getJSONObject(i);
                if (jobj.has("isMain") && jobj.getBoolean("isMain") && jobj.has("relativeUrl"))
                    relativeUrl = jobj.getString("relativeUrl");
            }
            if (relativeUrl == null)  //if main image not found
                relativeUrl = jArray.getJSONObject(0).getString("relativeUrl");
            imgUrl = ImageUtil.getThumbnailImgUrl(relativeUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imgUrl;
    }


    /**
     * Returns the largest bidPrice above zero, else 0; entries without bidPrice are skipped. A
     * bidPrice getInt cannot read ends the loop through the catch, returning the maximum found so
     * far. Example: [{"bidPrice":500},{},{"bidPrice":800}] gives 800.
     */
    private int getBidValue(String bidsJArrayStr) {
        int maxBidPrice = 0;
        try {
            JSONArray jArray = new JSONArray(bidsJArrayStr);
            for (int i = 0; i < jArray.length(); i ++) {
                JSONObject jobj = jArray.getJSONObject(i);
                if (jobj.has("bidPrice") && jobj.getInt("bidPrice") > maxBidPrice)
                    maxBidPrice = jobj.getInt("bidPrice");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return maxBidPrice;
    }


    /**
     * Only the formatted string decides the label: exactly "00:00:00" selects CLOSED, and any
     * other text selects CLOSES IN.
     */
    private void updateAuctionStatus(DataHolder holder) {
        long auctionEndTime = holder.auctionEndTime;
        String hourStr = DateUtil.convertToHoursStr(auctionEndTime);
        holder.auctionTimeView.setText(hourStr);
        holder.auctionStatusView.setText(
                hourStr.equals("00:00:00")? parentActivity.toLocaleStr(CLOSED) : parentActivity.toLocaleStr(CLOSES_IN));
    }


    /**
     * Stops the tick and the timer's thread; a cancelled Timer cannot schedule again, so
     * countdowns stay frozen for this adapter.
     */
    public void cancelAllTimers() {
        timer.cancel();
    }
}
