/*
 * Shows one auction's stored bid report for a bike: a header with its name and location, a table
 * of basic facts, one recycler list per certification category with rating colours, and a bid
 * button. The button's label and visibility depend on the auction type and the bid permission.
 * onCreate calls init to look up views, then assign, which reads the id, type and bid flag from
 * the launching intent and loads the report from BidReportService. assign then parses the report's
 * basic-details and certification JSON and fills the screen. For type 12 a Handler re-posts a
 * runnable every second to refresh the remaining time on the button until onDestroy removes it,
 * and a submitted bid is posted through UpdateBidPrice, whose success callback writes the returned
 * price into myBidView.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import lorvotro.apiclient.PostDataToServer;
import lorvotro.db.BidReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.enums.Rating;
import lorvotro.service.BidReportService;
import lorvotro.util.BidReportUtil;
import lorvotro.util.DateUtil;
import lorvotro.util.NotificationUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikeCertificationDetailsActivity extends LorvotroBaseActivity {
    TextView bikeDetailsView; // basic details like reg-num, city name, km-run
    TextView bikeName;
    ImageView bikeImageView;
    LinearLayout commentsLayout;
    TextView commentsView;
    LinearLayout content;
    LinearLayout certDetails;
    TextView myBidView;
    TextView highestBidView;
    BidReportService bidReportService;
    long auctionId;
    TableLayout tlBasicDetails;
    Timer timer = new Timer();
    /**
     * Holds a colour resource id, not an ARGB value; addBasicDetailsViewToTable resolves it
     * through ContextCompat.getColor.
     */
    int blackColor = R.color.black;
    /**
     * Taken from bestBid in the basic details, or 0 when that key is absent, and passed to
     * BidReportUtil.isValidBid when a bid is submitted.
     */
    double highestBid;
    /**
     * Stays -1 unless onlineEndTime is read; -1 keeps the per-second countdown in assign from
     * starting.
     */
    Integer auctionEndTime = -1;
    /**
     * Compared against 12, 13 and 15 in assign to decide how the bid button behaves; it is 0 when
     * the intent carries no value.
     */
    Integer auctionType = -1;
    final String TAG = "BikeCertDetailsActivity";
    Button bidNowBtn;
    boolean allowToBid;
    boolean isRepoBike;

    Runnable timeRunnable;
    Handler timeHandler;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag already holds false while the base class's
        // onCreate runs.
        reloadOnRestart=false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_certification_details);
        // init must run before assign, because assign writes into the views that init looks up.
        init();
        assign();
    }

    void init(){
        bikeDetailsView = findViewById(R.id.city);
        bikeName = findViewById(R.id.bike_name);
        bidNowBtn = findViewById(R.id.button_bid_now);
        commentsLayout = findViewById(R.id.linear_layout_comments);
        content = findViewById(R.id.linear_layout_content);
        certDetails = findViewById(R.id.linear_layout_cert_details);
        commentsView = findViewById(R.id.tv_comments);
        bikeImageView = findViewById(R.id.bike_image);
        tlBasicDetails = findViewById(R.id.table_layout_basic_details);
        scrollView = findViewById(R.id.scroll_view);
        timeHandler = new Handler();

    }
    /**
     * The order of steps matters: isRepoBike is read before showBasicDetails uses it, colors is
     * filled before the certification adapters bind, and each later visibility block overrides the
     * earlier ones. Any exception, including a missing required key such as isRepoBike or
     * onlineEndTime, skips all remaining steps and is only printed.
     */
    void assign(){
        bidReportService = new BidReportService(getApplicationContext());
        // With no extras the id and type default to 0 and bidding defaults to not allowed.
        auctionId = getIntent().getLongExtra("id",0);
        auctionType = getIntent().getIntExtra("auction type", 0);
        allowToBid = getIntent().getBooleanExtra("allowToBid", false);
        // Each rating used by the certification data needs an entry here, because RowAdapter
        // passes the mapped id straight to ContextCompat.getColor.
        colors.put(Rating.EXCELLENT, R.color.bid_report_EXCELLENT);
        colors.put(Rating.GOOD, R.color.bid_report_GOOD);
        colors.put(Rating.AVERAGE, R.color.bid_report_AVERAGE);
        colors.put(Rating.POOR, R.color.bid_report_POOR);
        colors.put(Rating.NA, R.color.bid_report_NA);

        tlBasicDetails.setStretchAllColumns(true);
        BidReport br = bidReportService.get(auctionId);
        try{
            final JSONObject jobj = new JSONObject(br.getBasicDetails());
            isRepoBike = jobj.getBoolean("isRepoBike");
            highestBid = jobj.optDouble("bestBid", 0);

            // Display auction time
            auctionEndTime = jobj.getInt("onlineEndTime");

            // The countdown runs only for type 12, with a known end time and with bidding allowed.
            if(!auctionEndTime.equals(-1) && allowToBid && auctionType == 12){
                bidNowBtn.setVisibility(View.VISIBLE);
                // Show number in hours, refreshed every second
                timeRunnable = new Runnable(){
                    @Override
                    public void run(){
                        // Exceptions are caught inside the runnable, so the postDelayed below
                        // still runs and the refresh keeps going.
                        try{
                            String timeToDisplay = DateUtil.convertToHoursStr(auctionEndTime);
                            NotificationUtil.printConsoleLog(TAG, "Time runnable", timeToDisplay);
                            setMyBid(jobj, timeToDisplay);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // Re-posts itself every 1000 ms; only the removeCallbacks in onDestroy
                        // ends the loop.
                        timeHandler.postDelayed(timeRunnable, 1000);
                    }
                };
                // post queues the first run behind the current work, so it executes after assign
                // returns; its timed label then replaces the plain label that setMyBid(jobj, null)
                // writes further down.
                timeHandler.post(timeRunnable);
            }

            // For type 13 the button appears only when myBidIndex exists; the block below still
            // hides it when bidding is not allowed.
            if(auctionType == 13 && jobj.has("myBidIndex"))
                bidNowBtn.setVisibility(View.VISIBLE);

            String imgUrl = BidReportUtil.getMainPhotoThumbnailUrl(jobj);
            if(imgUrl != null)
                Glide.with(this).load(imgUrl).placeholder(R.drawable.anim_placeholder_0).fitCenter().into(bikeImageView);
            showBasicDetails(jobj);
            displayCertParamsData(new JSONArray(br.getCertificationDetails()));
            // For every type except 15, this block has the final say on the button's visibility
            // and label.
            if(auctionType != 15){
                if(allowToBid){
                    bidNowBtn.setVisibility(View.VISIBLE);
                    setMyBid(jobj, null);
                }else{
                    bidNowBtn.setVisibility(View.GONE);
                }
            }
            if(auctionType == 15){
                // startTime is in seconds while toDateStr takes milliseconds, so a startTime of 60
                // becomes 60000.
                long time = jobj.getLong("startTime")*1000;
                String format = "dd-MMM-yyyy HH:mm";
                String startDateTime = DateUtil.toDateStr(time, format);
                bidNowBtn.setText(getString(R.string.start_date_time)+" "+startDateTime);
                bidNowBtn.setVisibility(View.VISIBLE);
                // Clears the click listener, so the button only displays the start date and time.
                bidNowBtn.setOnClickListener(null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Optional text keys default to empty strings and optional flags to false, so a missing field
     * gives a blank value or a "no" row instead of an exception. numBids is read with getInt and
     * must be present; otherwise the method throws back into assign before the certification
     * tables are built. Rows are appended to tlBasicDetails in call order, so a second call adds
     * duplicate rows.
     */
    public void showBasicDetails(JSONObject jobj)throws JSONException{
        Log.e("BasicDetails", jobj.toString());
        String variantName = "";
        if(jobj.has("variantName"))
            variantName = jobj.getString("variantName");

        String bikeNameString = "";
        if(jobj.has("bikeName"))
            bikeNameString = jobj.getString("bikeName");

        String brandName = "";
        if(jobj.has("brandName"))
            brandName = jobj.getString("brandName");

        String cityName = "";
        if(jobj.has("cityName"))
            cityName = jobj.getString("cityName");

        String registrationNumber ="";
        if(jobj.has("registrationNumber"))
            registrationNumber = jobj.getString("registrationNumber").toUpperCase();

        boolean isNameMismatch = false;
        if(jobj.has("isNameMismatch"))
            isNameMismatch = jobj.getBoolean("isNameMismatch");

        boolean isHpMismatch = false;
        if(jobj.has("isHpMismatch"))
            isHpMismatch = jobj.getBoolean("isHpMismatch");

        boolean isBikeMismatch = false;
        if(jobj.has("isBankMismatch"))
            isBikeMismatch = jobj.getBoolean("isBankMismatch");

        // Missing parts keep their separating spaces; a brand alone leaves two trailing spaces.
        String name = brandName +" "+ bikeNameString + " "+ variantName;
        bikeName.setText(name);

        String details = cityName + "  |  " + registrationNumber;
        // The kilometre part is added only when kmRun exists, giving for example "City  |
        // AB12CD3456  |  12000 km".
        details += jobj.has("kmRun") ? "  |  " + jobj.getInt("kmRun") + " km" : "";
        bikeDetailsView.setText(details);
        if(isRepoBike){
            addBasicDetailsViewToTable(getString(R.string.vehicle_type), getResources().getString(R.string.repo_bike), tlBasicDetails, blackColor);
        }else{
            addBasicDetailsViewToTable(getString(R.string.vehicle_type), getResources().getString(R.string.individual_bike), tlBasicDetails, blackColor);
        }
        // Only the first entry of bids is shown. An empty array makes getJSONObject(0) throw,
        // which is caught, so no my-bid row is added and myBidView keeps its previous value.
        try {
            if (jobj.has("bids")) {
                int bid = jobj.getJSONArray("bids").getJSONObject(0).getInt("bidPrice");
                myBidView = addBasicDetailsViewToTable(getString(R.string.my_bid), "\u20b9"+Integer.toString(bid), tlBasicDetails, blackColor);
            } else
                myBidView = addBasicDetailsViewToTable(getString(R.string.my_bid), getString(R.string.na), tlBasicDetails, blackColor);
        }catch(Exception e1){
            e1.printStackTrace();
        }
        // The bids-received row appears only when at least one bid exists.
        if(jobj.getInt("numBids") > 0)
            addBasicDetailsViewToTable(getString(R.string.bids_received), Integer.toString(jobj.getInt("numBids")), tlBasicDetails, blackColor);

        // An empty or missing rcStatus gives a blank value; any other status is passed through
        // toLocaleStr.
        addBasicDetailsViewToTable(getString(R.string.rc_status), jobj.optString("rcStatus", "").isEmpty() ? "" : toLocaleStr(jobj.getString("rcStatus")), tlBasicDetails, blackColor);
        addBasicDetailsViewToTable(getString(R.string.name_mismatch), isNameMismatch ? getString(R.string.yes) : getString(R.string.no), tlBasicDetails, blackColor);
        addBasicDetailsViewToTable(getString(R.string.hp_mismatch), isHpMismatch ? getString(R.string.yes) : getString(R.string.no), tlBasicDetails, blackColor);
        addBasicDetailsViewToTable(getString(R.string.bike_mismatch), isBikeMismatch ? getString(R.string.yes) : getString(R.string.no), tlBasicDetails, blackColor);

        if(jobj.has("parkingCharge")){
            // Drops the fraction by cutting the string at the decimal point, so 1500.0 becomes
            // "1500". If there is no point, indexOf returns -1, substring throws, and the full
            // string is kept.
            String charge = ""+jobj.getDouble("parkingCharge");
            try{
                charge = charge.substring(0, charge.indexOf('.'));
            }catch(Exception e1){}
            addBasicDetailsViewToTable(getString(R.string.parking_charge), "\u20b9"+charge, tlBasicDetails, blackColor);
        }
        if(jobj.has("postedSalePrice")){
            // Trimmed to its whole part the same way as the parking charge.
            String expect = ""+jobj.getDouble("postedSalePrice");
            try{
                expect = expect.substring(0, expect.indexOf('.'));
            }catch(Exception e1){}
            addBasicDetailsViewToTable(getString(R.string.customer_expectation), "\u20b9"+expect, tlBasicDetails, blackColor);
        }

        String comments = jobj.optString("ubComments", "");
        // Comments made only of whitespace count as empty and hide the comments section.
        if(!comments.trim().isEmpty() ){
            commentsView.setText(jobj.getString("ubComments"));
            commentsLayout.setVisibility(View.VISIBLE);
        }else{
            commentsLayout.setVisibility(View.GONE);
        }

    }
    /**
     * Opens the bid dialog. Non-numeric input makes parseInt throw; nothing is sent and the user is
     * told.
     */
    public void updateBid(View v){
        // The same EditText is handed to getBidAlertDialog for display and later read in the
        // submit handler.
        final EditText input = new EditText(this);
        AlertDialog.Builder alertDialogBuilder = BidReportUtil.getBidAlertDialog(this, input);
        alertDialogBuilder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    Integer bidPrice = Integer.parseInt(input.getText().toString());
                    // highestBid comes from bestBid; when isValidBid rejects the amount, no
                    // request is made.
                    if(BidReportUtil.isValidBid(bidPrice, highestBid, BikeCertificationDetailsActivity.this)){
                        JSONObject jobj = new JSONObject();
                        jobj.put("bidPrice", bidPrice);
                        String url = "http://server.example:8080/auctions/#auctionId#/bids";
                        // The #auctionId# token is replaced by the id, so auction 42 posts to a
                        // path ending in /auctions/42/bids.
                        url = url.replace("#auctionId#", ""+auctionId);
                        new UpdateBidPrice(url, jobj, BikeCertificationDetailsActivity.this).execute();
                    }
                }catch(NumberFormatException e){
                    showDialogOk("Bid value should be multiple of ₹500.", false, false, null);
                }catch(Exception e){
                    // Failures other than non-numeric input, such as a JSON error, are only
                    // printed.
                    e.printStackTrace();
                }
            }
        }).create().show();
    }

    /**
     * The label depends only on whether myBidIndex exists. When timeRemaining is non-null it is
     * appended in parentheses; assign passes null for a plain label and the countdown runnable
     * passes the formatted time.
     */
    private void setMyBid(JSONObject jobj, String timeRemaining)throws Exception{
        boolean hasMyBid = jobj.has("myBidIndex");

        String btnText;
        if(hasMyBid)
            btnText = getString(R.string.update_bid);
        else
            btnText = getString(R.string.bid_now);

        btnText += (timeRemaining != null ? " (Time remaining: "+ timeRemaining +")" : "");
        bidNowBtn.setText(btnText);
    }

    /**
     * Inflates one table layout per category, in the order convertJsonToCategories returns them,
     * and appends each one below the earlier ones in certDetails.
     */
    private void displayCertParamsData(JSONArray certParamsJarray)throws Exception{
        CertCat[] categories = convertJsonToCategories(certParamsJarray);
        for(CertCat category : categories){
            View tableLayoutXML = LayoutInflater.from(this).inflate(R.layout.layout_table_bike_cert_details, null);
            TextView layoutLabel = tableLayoutXML.findViewById(R.id.tv_label);
            layoutLabel.setText(toLocaleStr(category.name));
            RecyclerView rv = tableLayoutXML.findViewById(R.id.recycler_view);
            rv.setLayoutManager(new LinearLayoutManager(this));
            // TreeSet iteration yields the parameters in ascending parameter priority, and this
            // becomes the row order.
            rv.setAdapter(new RowAdapter(category.params.toArray(new CertParam[]{}), this));
            certDetails.addView(tableLayoutXML);
        }
    }
    /**
     * Maps each Rating to a colour resource id; it is filled in assign and read in
     * onBindViewHolder.
     */
    HashMap<Rating, Integer> colors = new HashMap<>();
    /**
     * Binds an array of CertParam to rows: the key shows the localized name, and the value shows
     * the localized value followed by the rating in parentheses, coloured by that rating.
     */
    class RowAdapter extends RecyclerView.Adapter<RowAdapter.DataHolder> {
        CertParam[] list;
        LorvotroBaseActivity activity;
        public RowAdapter(CertParam[] list, LorvotroBaseActivity activity){
            this.list=list;
            NotificationUtil.printConsoleLog(TAG, "list length", Integer.toString(this.list.length));
            this.activity = activity;
        }
        @Override
        public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.table_row_bike_details, parent, false);
            return new DataHolder(view);
        }

        @Override
        public void onBindViewHolder(DataHolder holder, int position) {
            holder.key.setText(activity.toLocaleStr(list[position].name));
            holder.value.setText(activity.toLocaleStr(list[position].value) + " ("+activity.toLocaleStr(list[position].rating.toString())+")");
            // colors.get returns an Integer that is unboxed for getColor, so a rating without an
            // entry throws here.
            holder.value.setBackgroundColor(ContextCompat.getColor(activity , colors.get(list[position].rating)));
        }

        @Override
        public int getItemCount() {
            return list.length;
        }

        public class DataHolder extends RecyclerView.ViewHolder {
            TextView key, value;
            public DataHolder(View itemView){
                super(itemView);
                key=itemView.findViewById(R.id.tv_key);
                value=itemView.findViewById(R.id.tv_value);
            }
        }
    }
    /**
     * The row is attached to the table before its inflated content is filled. The value TextView
     * is returned so the caller can change it later, as showBasicDetails does by keeping
     * myBidView.
     */
    public TextView addBasicDetailsViewToTable(String key, String value, TableLayout tl, int color){
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        View view = LayoutInflater.from(this).inflate(R.layout.table_row_bike_details, null);
        tl.addView(tr, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((TextView)view.findViewById(R.id.tv_key)).setText(key);
        TextView tvValue = view.findViewById(R.id.tv_value);
        tvValue.setText(value);
        // color is a resource id that is resolved here, not a ready colour value.
        tvValue.setBackgroundColor(ContextCompat.getColor(this , color));
        tr.addView(view);
        tl.requestLayout();
        return tvValue;
    }
    /**
     * Passes only the auction id, so the slideshow starts at its default position of 0.
     */
    public void startImageSlideshow(View v){
        try{
            Intent intent = new Intent(this, BikeImageSlideshowActivity.class);
            intent.putExtra("id", auctionId);
            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Groups the flat rows by certificationCategoryId; the first row of a category sets its name
     * and priority, and later rows only add parameters. Categories are then sorted by ascending
     * priority, so priorities 3 and 1 come out as 1, 3. Any parse error returns null, including a
     * paramRating that is not a Rating constant, because valueOf throws for it.
     */
    public CertCat[] convertJsonToCategories(JSONArray categories){
        CertCat[] cats;
        try{
            Map<Integer, CertCat> catsById = new HashMap<>();
            for(int i=0; i<categories.length(); i++){
                JSONObject obj = categories.getJSONObject(i);
                int catId = obj.getInt("certificationCategoryId");
                CertCat cat = catsById.get(catId);
                if(cat == null){
                    cat = new CertCat();
                    cat.id = catId;
                    cat.name = obj.getString("certificationCategoryName");
                    cat.priority = obj.getInt("certificationCategoryPriority");
                    catsById.put(catId, cat);
                }
                Set<CertParam> params = cat.params;
                if(params == null){
                    // The TreeSet orders by compareTo, so two parameters in one category with the
                    // same certificationParamPriority count as duplicates and only the first one
                    // added is kept.
                    params = new TreeSet<>();
                    cat.params = params;
                }
                CertParam param=new CertParam();
                param.id = obj.getInt("certificationParamId");
                param.name = obj.getString("certificationParamName");
                param.rating = Rating.valueOf(obj.getString("paramRating"));
                param.value = obj.getString("paramValue");
                param.priority = obj.getInt("certificationParamPriority");
                params.add(param);
            }
            cats = catsById.values().toArray(new CertCat[]{});
            Arrays.sort(cats, new Comparator<CertCat>()
            {
                @Override
                public int compare(CertCat o1, CertCat o2) {
                    // Ascending order: the lower priority value comes first.
                    return Integer.valueOf(o1.priority).compareTo(o2.priority);
                }
            });
        }catch(Exception e1){
            cats=null;
        }
        return cats;
    }
    class CertCat{
        int id;
        String name;
        int priority;
        Set<CertParam> params;
    }
    /**
     * Ordering uses priority while equals uses id; the TreeSet in convertJsonToCategories relies
     * only on the ordering.
     */
    class CertParam implements Comparable<CertParam>{
        int id;
        String name;
        Rating rating;
        String value;
        int priority;

        @Override
        public int compareTo(CertParam o) {
            return Integer.valueOf(priority).compareTo(o.priority);
        }
        @Override
        public boolean equals(Object obj){
            return id == ((CertParam)obj).id;
        }
    }
    /**
     * Posts data to url through PostDataToServer; the constructor also keeps both values in its
     * own fields.
     */
    class UpdateBidPrice extends PostDataToServer{
        String url;
        JSONObject data;
        UpdateBidPrice(String url, JSONObject data, LorvotroBaseActivity baseActivity){
            super(url, data, baseActivity);
            this.url = url;
            this.data=data;
        }
        @Override
        protected void onSuccess()throws Exception{
            dismissProgress();
            // The response must contain bidPrice; otherwise getDouble throws out of onSuccess
            // after the progress dialog has already been dismissed.
            double bestBid = getAsJsonObj().getDouble("bidPrice");
            // Failures while updating either view are caught and printed.
            try{
                myBidView.setText("\u20b9 "+bestBid);
                highestBidView.setText("\u20b9 "+bestBid);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        @Override
        protected void onError()throws Exception{
            BikeCertificationDetailsActivity.this.dismissProgressDialog();
            // show error
            BikeCertificationDetailsActivity.this.showApiCallErrorAlert(new JSONObject(error).optString("message"));
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        timer.cancel();
        // remove auction time runnable
        timeHandler.removeCallbacks(timeRunnable);
    }
}
