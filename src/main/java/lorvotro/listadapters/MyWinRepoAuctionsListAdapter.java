/*
 * Lists bid reports as auction cards filled from each report's basic-details JSON, without bid
 * controls or a countdown. addAll swaps in a new set of reports and rebinds; onBindViewHolder
 * parses the JSON, records the report id on the holder and sets name, variant, registration,
 * mileage, city and final price. Any parse failure or missing required key hides that card. A tap
 * on a card starts BikeCertificationDetailsActivity for the recorded id with allowToBid false.
 */
package lorvotro.listadapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import lorvotro.db.BidReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.BikeCertificationDetailsActivity;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.service.BidReportService;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.BidReportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MyWinRepoAuctionsListAdapter extends RecyclerView.Adapter<MyWinRepoAuctionsListAdapter.DataHolder>  {

    List<BidReport> bidReports = new ArrayList<>();
    LorvotroBaseActivity parentActivity;
    ParamContextSingleton paramContext = ParamContextSingleton.getInstance();
    BidReportService brService;

    public MyWinRepoAuctionsListAdapter(LorvotroBaseActivity parentActivity) {
        this.parentActivity = parentActivity;
        this.brService = new BidReportService(parentActivity.getApplicationContext());
    }

    /**
     * Being an inner class lets the listener use parentActivity; since auctionId is overwritten on
     * each bind, the listener created once here always refers to the report currently shown.
     */
    public class DataHolder extends RecyclerView.ViewHolder {
        TextView isRepoBikeView;
        long auctionId;
        ImageView bikeImageView;
        TextView bikeNameView;
        TextView variantNameView;
        TextView regNumView;
        TextView kmRunView;
        TextView cityView;
        TextView finalPriceView;
        public DataHolder(View itemView) {
            super(itemView);
            isRepoBikeView = itemView.findViewById(R.id.is_repo_bike);
            bikeImageView = itemView.findViewById(R.id.bike_image);
            bikeNameView = itemView.findViewById(R.id.bike_name);
            variantNameView = itemView.findViewById(R.id.bike_variant);
            regNumView = itemView.findViewById(R.id.reg_num);
            kmRunView = itemView.findViewById(R.id.kmRun);
            cityView = itemView.findViewById(R.id.city);
            finalPriceView = itemView.findViewById(R.id.tv_bid);

            // These views in the shared card layout belong to bidding and countdowns; hiding them
            // once per holder is enough because bind never shows them.
            itemView.findViewById(R.id.revise_bid).setVisibility(View.GONE);
            itemView.findViewById(R.id.ll_time_remaining).setVisibility(View.GONE);
            itemView.findViewById(R.id.cust_expectation_price).setVisibility(View.GONE);

            //set onclick listener
            itemView.findViewById(R.id.ll_auction_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, BikeCertificationDetailsActivity.class);
                    intent.putExtra("id", auctionId);
                    intent.putExtra("allowToBid", false);
                    intent.putExtra("auction type", 14);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    parentActivity.startActivity(intent);
                }
            });
        }
    }


    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parentActivity).inflate(R.layout.card_view_auctions, parent, false);
        return new DataHolder(v);
    }


    @Override
    public void onBindViewHolder(DataHolder holder, int position) {

        try {
            BidReport br = bidReports.get(position);
            JSONObject jobj = new JSONObject(br.getBasicDetails());
            // Recorded before any field lookup so a tap opens this row's report; if the JSON fails
            // to parse above, the old id remains but the card is hidden.
            holder.auctionId = br.getId();

            String imgUrl = BidReportUtil.getMainPhotoThumbnailUrl(jobj);
            if (imgUrl != null)
                Glide
                    .with(parentActivity)
                    .load(imgUrl)
                    .centerCrop()
                    .placeholder(R.drawable.anim_placeholder_0)
                    .into(holder.bikeImageView);
            else {
                // Clearing cancels a pending load and the null drawable removes the old photo, so
                // a recycled card shows no earlier bike.
                Glide.clear(holder.bikeImageView);
                holder.bikeImageView.setImageDrawable(null);
            }

            // getBoolean and getString throw when a key is missing, which ends the bind early;
            // the catch then hides the card rather than leave it showing its last auction.
            holder.isRepoBikeView.setText(jobj.getBoolean("isRepoBike")? "Bank vehicle" : "Individual Bike");
            holder.bikeNameView.setText(jobj.getString("brandName") + " " + jobj.getString("bikeName"));
            // Both parts are optional: variantName "X" plus a year gives "X (year)", a year alone
            // gives " (year)" with a leading space, and neither gives empty text.
            holder.variantNameView.setText(jobj.optString("variantName", "") +
                    (jobj.has("year")? " (" + jobj.getInt("year") + ")" : ""));
            holder.regNumView.setText(jobj.getString("registrationNumber").toUpperCase());

            if (jobj.has("kmRun")) {
                holder.kmRunView.setVisibility(View.VISIBLE);
                // A kmRun of 12000 shows "12000 Kms"; a value getInt cannot read throws and the
                // card is hidden.
                holder.kmRunView.setText(Integer.toString(jobj.getInt("kmRun")) + " Kms");
            } else {
                holder.kmRunView.setVisibility(View.GONE);
            }

            holder.cityView.setText(jobj.getString("cityName"));

            // The double is appended unformatted, so 45000 displays as "Final price: ₹45000.0".
            holder.finalPriceView.setText("Final price: ₹" + jobj.getDouble("finalPrice"));
            // Restores visibility for a recycled holder that an earlier failed bind hid.
            holder.itemView.setVisibility(View.VISIBLE);

            } catch(Exception e) {
            holder.itemView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return bidReports.size();
    }


    /**
     * Discards the current reports before adding, so this replaces the list; an empty array leaves
     * it empty, and notifyDataSetChanged rebinds all visible cards.
     */
    public void addAll(BidReport[] brlaArray) {
        bidReports.clear();
        bidReports.addAll(Arrays.asList(brlaArray));
        notifyDataSetChanged();
    }
}
