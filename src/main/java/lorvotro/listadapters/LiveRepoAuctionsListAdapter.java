/*
 * Turns a list of BidReport records into RecyclerView auction cards, where each record holds a
 * JSON string of auction details. A second card layout is used when the user's own bid equals the
 * best bid. getItemViewType parses the JSON to pick the layout, and onBindViewHolder works out
 * that type again and passes the holder to the matching bind method. That method fills every view,
 * or hides the card if any required value is missing. A one-second Timer started in the
 * constructor refreshes the time-remaining label of every tracked holder on the UI thread until
 * cancelAllTimers is called. Each card's bid button opens a dialog, and an accepted amount is
 * posted by UpdateBidPrice, which broadcasts a reload on success.
 */
package lorvotro.listadapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import lorvotro.doseatdealerapp.activity.BikeImageSlideshowActivity;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.BidReportUtil;
import lorvotro.util.DateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LiveRepoAuctionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	LorvotroBaseActivity parentActivity;
	final LiveRepoAuctionsListAdapter mAdapter = this;
	/**
	 * Backing list for every position lookup; the constructor replaces this empty list with the
	 * caller's list, so it is read in place rather than copied here.
	 */
	List<BidReport> bidReports = new ArrayList<>();
	/**
	 * Holders refreshed by the once-a-second tick. A holder is added while binding when its
	 * auction's end time is still in the future. Because the tick reads the holder's own
	 * auctionEndTime field, a recycled holder counts down to whichever auction it was bound to
	 * last.
	 */
	Set<RecyclerView.ViewHolder> countdownTimers = new HashSet<>();
	/**
	 * Runs its tasks on its own background thread, so work that touches views must be posted to
	 * the UI thread.
	 */
	Timer timer = new Timer();	
	ParamContextSingleton paramContext = ParamContextSingleton.getInstance();
	/**
	 * Returned by getItemViewType and tested in onCreateViewHolder and onBindViewHolder to choose
	 * between DataHolder and WinningDataHolder.
	 */
	static final int VIEW_TYPE_NORMAL = 1;
	static final int VIEW_TYPE_WINNING = 2;


	public LiveRepoAuctionsListAdapter(LorvotroBaseActivity parentActivity, List<BidReport> bidReports) {

		this.parentActivity = parentActivity;
		this.bidReports = bidReports;

		// Copied to a final local so the anonymous TimerTask below can capture it.
		final LorvotroBaseActivity parentActivityFinal = parentActivity;

		// First run has no delay (0 ms), then one run every 1000 ms. The timer keeps firing until
		// cancelAllTimers cancels it, even if the list is no longer shown.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// Posting to the UI thread lets the tick change TextViews. It also means
				// countdownTimers is only iterated on the same thread where the bind methods add
				// to it.
				parentActivityFinal.runOnUiThread(new Runnable() {
					public void run() {
						// Holders are stored as the base ViewHolder type, so each one is
						// dispatched to the updateBidStatus overload for its concrete class.
						for (RecyclerView.ViewHolder holder : countdownTimers) {
							if (holder instanceof DataHolder) {
								updateBidStatus((DataHolder) holder);
							} else if (holder instanceof WinningDataHolder) {
								updateBidStatus((WinningDataHolder) holder);
							}
						}
					}
				});
			}
		}, 0,	1000);		
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;

		// A new layout is inflated without attaching (false), because RecyclerView adds the
		// returned view to the parent itself.
		if (viewType == VIEW_TYPE_WINNING){
			View v = LayoutInflater.from(parentActivity).inflate(R.layout.card_view_winning_repo_auctions, parent, false);
			vh = new WinningDataHolder(v);

		}else {
			View v = LayoutInflater.from(parentActivity).inflate(R.layout.card_view_repo_auctions, parent, false);
			vh = new DataHolder(v);
		}

		return vh;
	}

	@Override
	public int getItemViewType(int position) {

		// Any parse failure, such as bad JSON, a missing "bids" array or an index out of range,
		// lands in the catch and falls back to the normal layout.
		try{
			BidReport br = bidReports.get(position);
			JSONObject jobj = new JSONObject(br.getBasicDetails());

			JSONObject myBidDetails = null;

			boolean hasMyBid = jobj.has("myBidIndex");
			// "myBidIndex" points into the "bids" array at the entry holding this user's bid.
			Integer myBidIndex = (hasMyBid) ? jobj.getInt("myBidIndex") : null;
			if (hasMyBid) myBidDetails = jobj.getJSONArray("bids").getJSONObject(myBidIndex);

			// A missing "bestBid" becomes 0, so only a user bid of exactly 0 could match it.
			double highestBid = jobj.optDouble("bestBid",0);

			// For example, if bestBid is 30000 and the user's bid entry has bidPrice 30000, the
			// winning layout is used; if bestBid is 32000, the normal layout is used.
			if( hasMyBid && highestBid == myBidDetails.getDouble("bidPrice")){
				//highest Bid by user
				return VIEW_TYPE_WINNING;
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return VIEW_TYPE_NORMAL;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The type is worked out again from the data here rather than taken from the holder, and
		// the bind methods then cast the holder to that type.
		final int type = getItemViewType(position);

		if(type == VIEW_TYPE_NORMAL){
			bindNormalViewHolder(holder,position);
		}else if(type == VIEW_TYPE_WINNING){
			bindWinningViewHolder(holder,position);
		}

	}

	/**
	 * Fills a winning-layout card in the same way as bindNormalViewHolder, using the same keys and
	 * fallbacks.
	 */
	public void bindWinningViewHolder(RecyclerView.ViewHolder h, int position) {
		WinningDataHolder holder = (WinningDataHolder)h;

		try{
			BidReport br = bidReports.get(position);
			// Stored on the holder so the click listeners built in the constructor read the id of
			// the auction currently bound.
			holder.auctionId = br.getId();

			JSONObject jobj = new JSONObject(br.getBasicDetails());
			JSONObject myBidDetails = null;

			boolean hasMyBid = jobj.has("myBidIndex");
			// Any missing required key below (bankName, brandName, registrationNumber,
			// onlineEndTime and so on) throws into the catch, which hides the card rather than
			// leave a recycled holder showing the auction it showed before.
			Integer myBidIndex = (hasMyBid) ? jobj.getInt("myBidIndex") : null;

			if (hasMyBid)  myBidDetails = jobj.getJSONArray("bids").getJSONObject(myBidIndex);

			// Kept on the holder because the bid dialog passes it to BidReportUtil.isValidBid when
			// the user submits.
			holder.highestBid = jobj.optDouble("bestBid",0);

			String imgUrl = BidReportUtil.getMainPhotoThumbnailUrl(jobj);
			if (imgUrl != null) Glide.with(parentActivity).load(imgUrl).centerCrop().placeholder(R.drawable.anim_placeholder_0).into(holder.bikeImageView);
			else {
				// Clearing the pending Glide request stops an image still loading for this view's
				// previous auction from showing up later.
				Glide.clear(holder.bikeImageView);
				holder.bikeImageView.setImageDrawable(null);
			}
			holder.tvBankName.setText(jobj.getString("bankName"));
			holder.bikeNameView.setText(jobj.getString("brandName") + " " + jobj.getString("bikeName"));
			// For example, variantName "Standard" with year 2016 gives "Standard (2016)"; with no
			// variantName the text starts with a space, as " (2016)".
			holder.variantNameView.setText(jobj.optString("variantName", "") + ((jobj.has("year")) ? " (" + jobj.getInt("year") + ")" : ""));
			holder.regNumView.setText(jobj.getString("registrationNumber").toUpperCase());
			holder.cityView.setText(jobj.getString("cityName"));
			holder.bidNowBtn.setText(parentActivity.getResources().getString((hasMyBid?R.string.update_bid:R.string.bid_now)));

			if (jobj.has("kmRun")) holder.kmRunView.setText(Integer.toString(jobj.getInt("kmRun")) + " Kms");
			else holder.kmRunView.setText("");

			if(hasMyBid) {
				Locale l = Locale.getDefault();
				// The "%,.0f" format rounds to a whole number with the default locale's grouping,
				// so 125000.6 shows as 125,001 in a locale that groups by thousands.
				holder.bidNowBtn.setText("Update bid (Currently ₹" + String.format(l,"%,.0f", myBidDetails.getDouble("bidPrice")) + ")");
			}
			else
				holder.bidNowBtn.setText("ADD YOUR BID NOW");
			// The best bid is joined as a raw double, so 25000 shows as "₹25000.0". A "numBids"
			// value of "3" adds "(3 bids)" and "1" adds "(1 bid)". A value that is not an integer
			// throws and hides the card.
			if(holder.highestBid != 0)
				holder.highestBidView.setText("Highest Bid: ₹" + holder.highestBid + " (" + jobj.getString("numBids") +
						" bid" + ((Integer.parseInt(jobj.getString("numBids"))>1)?"s":"") + ")");
			else
				holder.highestBidView.setText("Highest Bid: N.A.");
			if(jobj.has("postedSalePrice")) {
				Locale l = Locale.getDefault();
				holder.custExpectedPriceView.setText("Reserve Price: ₹" + String.format(l,"%,.0f",jobj.getDouble("postedSalePrice")));
			} else
				holder.custExpectedPriceView.setText("Reserve Price: N.A.");

			// "onlineEndTime" is compared with DateUtil.currTimeInSeconds(), so it is read as an
			// epoch time in seconds.
			int auctionEndTime = jobj.getInt("onlineEndTime");
			holder.auctionEndTime = auctionEndTime;
			// Auctions that have already ended are not added to countdownTimers and so get no
			// ticking countdown.
			if (DateUtil.currTimeInSeconds() < auctionEndTime)
				countdownTimers.add(holder);

			if(jobj.has("rcStatus")) {
				// The match is exact and case-sensitive. Any other value, or no "rcStatus" key at
				// all, shows the "no" icon and text in red.
				if(jobj.getString("rcStatus").equals("ORIGINAL")){
					holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rc_origional));
					holder.tvRcStatus.setText(parentActivity.getString(R.string.yes));
					holder.tvRcStatus.setTextColor(parentActivity.getResources().getColor(R.color.flat_color_emerald));
				} else {
					holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rcna));
					holder.tvRcStatus.setText(parentActivity.getString(R.string.no));
					holder.tvRcStatus.setTextColor(Color.RED);
				}
			} else {
				holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rcna));
				holder.tvRcStatus.setText(parentActivity.getString(R.string.no));
				holder.tvRcStatus.setTextColor(Color.RED);
			}
			// The card must be set visible again here, because a recycled holder may have been
			// hidden by a failed bind earlier.
			holder.itemView.setVisibility(View.VISIBLE);

		}catch(Exception e){
			holder.itemView.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	/**
	 * Fills a normal-layout card. It reads the same JSON keys as bindWinningViewHolder, and any
	 * missing required key ends in the catch, which hides the card.
	 */
	public void bindNormalViewHolder(RecyclerView.ViewHolder h, int position) {

		final DataHolder holder = (DataHolder)h;

		try{
			BidReport br = bidReports.get(position);
			holder.auctionId = br.getId();

			JSONObject jobj = new JSONObject(br.getBasicDetails());
			JSONObject myBidDetails = null;

			boolean hasMyBid = jobj.has("myBidIndex");
			Integer myBidIndex = (hasMyBid) ? jobj.getInt("myBidIndex") : null;

			if (hasMyBid)  myBidDetails = jobj.getJSONArray("bids").getJSONObject(myBidIndex);

			holder.highestBid = jobj.optDouble("bestBid",0);

			String imgUrl = BidReportUtil.getMainPhotoThumbnailUrl(jobj);
			if (imgUrl != null) Glide.with(parentActivity).load(imgUrl).centerCrop().placeholder(R.drawable.anim_placeholder_0).into(holder.bikeImageView);
			else {
				Glide.clear(holder.bikeImageView);
				holder.bikeImageView.setImageDrawable(null);
			}
			holder.tvBankName.setText(jobj.getString("bankName"));
			holder.bikeNameView.setText(jobj.getString("brandName") + " " + jobj.getString("bikeName"));
			holder.variantNameView.setText(jobj.optString("variantName", "") + ((jobj.has("year")) ? " (" + jobj.getInt("year") + ")" : ""));
			holder.regNumView.setText(jobj.getString("registrationNumber").toUpperCase());
			holder.cityView.setText(jobj.getString("cityName"));
			holder.bidNowBtn.setText(parentActivity.getResources().getString((hasMyBid ? R.string.update_bid:R.string.bid_now)));

			if (jobj.has("kmRun")) holder.kmRunView.setText(Integer.toString(jobj.getInt("kmRun")) + " Kms");
			else holder.kmRunView.setText("");

			if(hasMyBid) {
				Locale l = Locale.getDefault();
				holder.bidNowBtn.setText("Update bid (Currently ₹" + String.format(l,"%,.0f",myBidDetails.getDouble("bidPrice")) + ")");
			}
			else
				holder.bidNowBtn.setText("ADD YOUR BID NOW");
			if(holder.highestBid != 0)
				holder.highestBidView.setText("Highest Bid: ₹" + holder.highestBid + " (" + jobj.getString("numBids") +
						" bid" + ((Integer.parseInt(jobj.getString("numBids"))>1)?"s":"") + ")");
			else
				holder.highestBidView.setText("Highest Bid: N.A.");
			if(jobj.has("postedSalePrice")) {
				Locale l = Locale.getDefault();
				holder.custExpectedPriceView.setText("Reserve Price: ₹" +  String.format(l,"%,.0f",jobj.getDouble("postedSalePrice")));
			} else
				holder.custExpectedPriceView.setText("Reserve Price: N.A.");

			// The end time is stored on the holder so the timer tick can turn it into the
			// remaining-time text each second.
			int auctionEndTime = jobj.getInt("onlineEndTime");
			holder.auctionEndTime = auctionEndTime;
			if (DateUtil.currTimeInSeconds() < auctionEndTime)
				countdownTimers.add(holder);

			if(jobj.has("rcStatus")) {
				if(jobj.getString("rcStatus").equals("ORIGINAL")){
					holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rc_origional));
					holder.tvRcStatus.setText(parentActivity.getString(R.string.yes));
					holder.tvRcStatus.setTextColor(parentActivity.getResources().getColor(R.color.flat_color_emerald));
				} else {
					holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rcna));
					holder.tvRcStatus.setText(parentActivity.getString(R.string.no));
					holder.tvRcStatus.setTextColor(Color.RED);
				}
			} else {
				holder.ivRcStatus.setImageDrawable(parentActivity.getResources().getDrawable(R.mipmap.ic_rcna));
				holder.tvRcStatus.setText(parentActivity.getString(R.string.no));
				holder.tvRcStatus.setTextColor(Color.RED);
			}
			holder.itemView.setVisibility(View.VISIBLE);

		}catch(Exception e){
			holder.itemView.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return bidReports.size();
	}

	/**
	 * Called on each timer tick and once from the holder constructor; DateUtil.convertToHoursStr
	 * turns the stored end time into the label text.
	 */
	private void updateBidStatus(DataHolder holder){		
		long auctionEndTime = holder.auctionEndTime;
		String hourStr = DateUtil.convertToHoursStr(auctionEndTime);
		holder.timeRemainingView.setText(hourStr);
	}

	private void updateBidStatus(WinningDataHolder holder){
		long auctionEndTime = holder.auctionEndTime;
		String hourStr = DateUtil.convertToHoursStr(auctionEndTime);
		holder.timeRemainingView.setText(hourStr);
	}

	/**
	 * Timer.cancel stops all later ticks, and a cancelled Timer cannot be scheduled again, so the
	 * adapter has no countdown afterwards.
	 */
	public void cancelAllTimers(){
		timer.cancel();
	}

	/**
	 * Posts a bid body to the server through PostDataToServer and reacts to the result through the
	 * onSuccess and onError hooks.
	 */
	class UpdateBidPrice extends PostDataToServer {
		String url;
		JSONObject data;
		LorvotroBaseActivity baseActivity;

		UpdateBidPrice(String url, JSONObject data, LorvotroBaseActivity baseActivity){
			super(url, data, baseActivity);
			this.url = url;
			this.data = data;
			this.baseActivity = baseActivity;

		}

		@Override
		protected void onSuccess() throws Exception {
			// Sent as a local broadcast so receivers registered within the app can reload the bid
			// list after a bid is accepted.
			Intent intent =  new Intent("com.lorvotro.doseatdealerapp.realoadbids");
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(parentActivity);
			broadcastManager.sendBroadcast(intent);
		}

		@Override
		protected void onError() throws Exception {
			// The error text from PostDataToServer is parsed as JSON, and its "message" field is
			// shown, or an empty string if the field is missing.
			parentActivity.showApiCallErrorAlert(false, new JSONObject(error).optString("message"));
		}
	}

	/**
	 * Holds the views of a normal card, plus the bound auction's id, best bid and end time, which
	 * the listeners and the timer tick read.
	 */
	public class DataHolder extends RecyclerView.ViewHolder {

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
		ImageView ivRcStatus;
		TextView tvRcStatus;

		/**
		 * These three fields are written by bindNormalViewHolder and read later by the listeners
		 * and the timer, so they always reflect the latest bind.
		 */
		double highestBid;
		long auctionId;
		long auctionEndTime;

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
			tvRcStatus = itemView.findViewById(R.id.tvRcStatus);
			// The listener reads the auctionId field when clicked, not when the holder is built,
			// so recycled holders open the auction they currently show.
			itemView.findViewById(R.id.ll_auction_card).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parentActivity, BikeCertificationDetailsActivity.class);
					intent.putExtra("id", auctionId);
					intent.putExtra("allowToBid",true);
					intent.putExtra("auction type",12);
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
					// A new EditText is made for each click, so each dialog starts with empty
					// input.
					final EditText input = new EditText(parentActivity);

					AlertDialog.Builder alertDialogBuilder = BidReportUtil.getBidAlertDialog(parentActivity, input);
					alertDialogBuilder.setPositiveButton(R.string.submit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try{
										// parseInt rejects empty text, decimals and anything above
										// 2147483647. The dialog then closes without sending a bid,
										// and the user is told the bid is not valid.
										Integer bidPrice = Integer.parseInt(input.getText().toString());
										// The typed amount is checked against the best bid stored
										// on this holder at bind time, not a value fetched from
										// the server.
										if(BidReportUtil.isValidBid(bidPrice, highestBid, parentActivity)){
											JSONObject jobj = new JSONObject();
											jobj.put("bidPrice", bidPrice);
											String url = "http://api.example:8080/repoauctions/#auctionId#/bids";
											// The "#auctionId#" token in the path is replaced with
											// this holder's id, for example 4521 gives
											// "/repoauctions/4521/bids".
											url  = url.replace("#auctionId#", ""+auctionId);
											new UpdateBidPrice(url, jobj, parentActivity).execute();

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
			// Fills the label at construction. At that point auctionEndTime still holds its
			// default of 0, and the bound end time only shows from the first tick after binding.
			updateBidStatus(this);
		}

	}

	/**
	 * Same as DataHolder, but built on the winning layout; winningMsg is looked up, yet nothing in
	 * this adapter sets it.
	 */
	public class WinningDataHolder extends RecyclerView.ViewHolder {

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
		ImageView ivRcStatus;
		TextView winningMsg;
		TextView tvRcStatus;
		double highestBid;
		long auctionId;
		long auctionEndTime;

		public WinningDataHolder(View itemView) {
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
			winningMsg = itemView.findViewById(R.id.tvWinner);
			tvRcStatus = itemView.findViewById(R.id.tvRcStatus);
			itemView.findViewById(R.id.ll_auction_card).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parentActivity, BikeCertificationDetailsActivity.class);
					intent.putExtra("id", auctionId);
					intent.putExtra("allowToBid",true);
					intent.putExtra("auction type",12);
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
					final EditText input = new EditText(parentActivity);

					AlertDialog.Builder alertDialogBuilder = BidReportUtil.getBidAlertDialog(parentActivity, input);
					alertDialogBuilder.setPositiveButton(R.string.submit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Empty text, decimals and numbers above Integer.MAX_VALUE
									// make parseInt throw NumberFormatException. The dialog then
									// closes without posting, and the ₹500-multiple message is
									// shown.
									try{

										Integer bidPrice = Integer.parseInt(input.getText().toString());
										// Same check as in DataHolder, using the best bid that
										// bindWinningViewHolder stored on this holder.
										if(BidReportUtil.isValidBid(bidPrice, highestBid, parentActivity)){
											JSONObject jobj = new JSONObject();
											jobj.put("bidPrice", bidPrice);
											String url = "http://api.example:8080/repoauctions/#auctionId#/bids";
											url  = url.replace("#auctionId#", ""+auctionId);
											new UpdateBidPrice(url, jobj, parentActivity).execute();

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
			// As in DataHolder, this runs before any bind, while auctionEndTime is still 0.
			updateBidStatus(this);
		}

	}
}
