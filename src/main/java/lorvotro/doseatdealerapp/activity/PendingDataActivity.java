/*
 * Shows the current user's pending auctions with per-section completion flags. onCreate loads that
 * user's pending auctions, converts them with toDto and fills a PendingDataListAdapter, or shows
 * the empty-state text when none remain. toDto reads two JSON strings stored on each auction, the
 * UI state and the validity info, and combines them with photo data from BikePhotoService. An
 * auction whose data cannot be read is dropped from the list.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import lorvotro.db.Auction;
import lorvotro.db.BikePhoto;
import lorvotro.doseatdealerapp.R;
import lorvotro.dto.PendingDataDto;
import lorvotro.listadapters.PendingDataListAdapter;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingDataActivity extends LorvotroBaseActivity
{
	ListView listView;
	PendingDataListAdapter listDataAdpter;
	AuctionService auctionService;
	BikePhotoService bpService;
	TextView breadcrumbView;
	TextView tvNoData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs a process-wide handler for uncaught exceptions on every thread, given this
		// activity class and its launch intent.
		Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, PendingDataActivity.class, getIntent()));
		setContentView(R.layout.activity_pending_data);
		
		Context context = getApplicationContext();
		auctionService	= new AuctionService(context);
		bpService = new BikePhotoService(context);
		listView 		= findViewById(R.id.pending_auction_list);
		breadcrumbView	= findViewById(R.id.breadcrumb);
		tvNoData = findViewById(R.id.tv_no_data);
		//set breadcrumb view
		breadcrumbView.setText(getString(R.string.home) + " > " +
				getString(R.string.pending_data));
		//getting pending auctions of the current user
		long userMobileNum = AuthTokenSingleton.getInstance().getUserId();
		// Only auctions of the logged-in user's id are loaded.
		PendingDataDto[] dtoArray = toDto(auctionService.getPending(userMobileNum));

		AlertDialog.Builder builder = new AlertDialog.Builder(PendingDataActivity.this);
		listDataAdpter = new PendingDataListAdapter(context, R.layout.pending_auction_layout,builder,PendingDataActivity.this);

		listView.setAdapter(listDataAdpter);
		listDataAdpter.addAll(dtoArray);
		// Uses the length after toDto dropped unreadable auctions, so these never make the list
		// appear.
		if(dtoArray.length > 0)
		{
			listView.setVisibility(View.VISIBLE);
			tvNoData.setVisibility(View.GONE);
		}
		else {
			tvNoData.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	private PendingDataDto[] toDto(Auction[] auctions) {
		// Slots are filled by index; an auction that fails to convert leaves its slot null.
		PendingDataDto[] dtoArray = new PendingDataDto[auctions.length];
		for(int i =0 ; i<auctions.length;i++) {
			// Any exception here, such as malformed JSON or a missing key, skips only this
			// auction.
			try {
				Auction auction = auctions[i];
				long auctionId = auction.getId();
				List<BikePhoto> availablePhotos = bpService.getAvailablePhotos(auctionId);
				JSONObject uiStateJobj = new JSONObject(auction.getUiState());
				JSONObject validityJobj = new JSONObject(auction.getValidityInfo());
				//Check If Basic Info is Complete
				JSONArray basicInfoErrors = validityJobj.getJSONObject("basicInfoValidity").getJSONArray("errors");
				boolean isBasicInfoCompleted;
				if (basicInfoErrors.length() == 0) {
					isBasicInfoCompleted = true;
				} else {
					isBasicInfoCompleted = false;
				}
				//Check if Certification Details are Complete
				boolean isCertificationCompleted;
				// A missing certParamsValidity key only means incomplete; photos likewise need an
				// empty photoAngleValidity array and no photo errors from the service.
				if (validityJobj.has("certParamsValidity") && validityJobj.getJSONArray("certParamsValidity").length() == 0) {
					isCertificationCompleted = true;
				} else {
					isCertificationCompleted = false;
				}
				//Check if photos are Complete
				boolean isPhotosCompleted = validityJobj.has("photoAngleValidity") && validityJobj.getJSONArray("photoAngleValidity").length() == 0
						&& bpService.getErrors(auctionId).isEmpty();

				PendingDataDto dto = new PendingDataDto();
				dto.setAuctionId(auctionId);
				// regNum is required in the UI state; a missing key drops the auction.
				dto.setRegNum(uiStateJobj.getString("regNum"));
				dto.setAvailablePhotos(availablePhotos);
				dto.setBaicInfoCompleted(isBasicInfoCompleted);
				dto.setCertificationCompleted(isCertificationCompleted);
				dto.setPhotosCompleted(isPhotosCompleted);
				// Formatted like 05-Mar-2021 14:07 for display.
				dto.setLastUpdated(DateUtil.toDateStr(auction.getLastUpdated(),"dd-MMM-yyyy HH:mm"));
				dtoArray[i] = dto;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// An auction that could not be read leaves its slot null; it is left out of the list.
		List<PendingDataDto> dtoList = new ArrayList<>(Arrays.asList(dtoArray));
		// Removes every null slot, not only the first.
		dtoList.removeAll(Collections.singleton(null));
		// The zero-length array only fixes the element type; toArray allocates one of the right
		// size.
		return dtoList.toArray(new PendingDataDto[0]);
	}
}
