/*
 * Lists the current user's locally stored auctions with their sync state. onCreate loads the
 * user's auctions from AuctionService and deletes synced ones older than fifteen days. It turns
 * the rest into SyncStatusDto rows through toDto, which reads fields from each auction's stored
 * UI-state JSON and its photos from BikePhotoService, and loads them into SyncStatusListAdapter.
 * The adapter's timers are cancelled in onStop, and Back always returns to the dashboard.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import lorvotro.db.Auction;
import lorvotro.db.BikePhoto;
import lorvotro.doseatdealerapp.R;
import lorvotro.dto.SyncStatusDto;
import lorvotro.enums.AuctionStatusDb;
import lorvotro.listadapters.SyncStatusListAdapter;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.util.AppExceptionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SyncStatusActivity extends LorvotroBaseActivity {
    TextView breadcrumbView, tvNoData;
    ListView listView;
    SyncStatusListAdapter listDataAdpter;
    AuctionService auctionService;
    BikePhotoService bpService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any other setup, so a crash later in onCreate goes to
        // AppExceptionHandler, which is given this activity's class and starting intent.
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, SyncStatusActivity.class, getIntent()));
        setContentView(R.layout.activity_sync_status);
        Context context = getApplicationContext();
        auctionService = new AuctionService(context);
        bpService = new BikePhotoService(context);
        breadcrumbView = findViewById(R.id.breadcrumb);
        tvNoData = findViewById(R.id.tv_no_data);
        listView = findViewById(R.id.sync_status_list);
        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.sync_status));
        // The signed-in user's id keys the auction query, so other users' auctions are neither
        // shown nor deleted.
        long userMobileNum = AuthTokenSingleton.getInstance().getUserId();
        Auction[] auctions = auctionService.getSync(userMobileNum);
        List<Auction> unexpiredAuctions = new ArrayList<>();
        for (Auction auction : auctions) {
            // synced auctions older than 15 days are removed
            if (auction.getStatus().equals(AuctionStatusDb.SYNCED.toString())
                    && System.currentTimeMillis() - auction.getLastUpdated() > 1296000000L) {
                // 1296000000 ms is 15 × 86,400,000 ms. Age counts from getLastUpdated, so a synced
                // auction last updated 16 days ago is deleted from storage here, while an auction
                // in any other status is kept whatever its age.
                auctionService.delete(auction.getId());
            } else {
                unexpiredAuctions.add(auction);
            }
        }
        SyncStatusDto[] dtoArray = toDto(unexpiredAuctions);
        // The adapter is attached before addAll fills it with the converted rows.
        listDataAdpter = new SyncStatusListAdapter(context, R.layout.sync_status_layout, new AlertDialog.Builder(this), this, getFilesDir());
        listView.setAdapter(listDataAdpter);
        listDataAdpter.addAll(dtoArray);
        // The count after conversion decides which view shows, so auctions that toDto dropped do
        // not count.
        if (dtoArray.length > 0) {
            listView.setVisibility(View.VISIBLE);
            tvNoData.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onCreate always creates the adapter, so it is non-null here; cancelling stops its timers
        // while the screen is hidden.
        listDataAdpter.cancelAllTimers();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getBaseContext(), DashboardActivity.class);
        // With CLEAR_TOP, activities above an existing dashboard in the task are cleared; finish
        // then removes this screen too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns one DTO for each auction that converts, in input order. Any exception for an auction
     * is printed and leaves its slot null. This covers unparsable UI state, a missing regNum and a
     * status name that valueOf rejects.
     */
    private SyncStatusDto[] toDto(List<Auction> auctions) {
        SyncStatusDto[] dtoArray = new SyncStatusDto[auctions.size()];
        for (int i = 0; i < auctions.size(); i++) {
            try {
                Auction auction = auctions.get(i);
                long auctionId = auction.getId();
                List<BikePhoto> availablePhotos = bpService.getAvailablePhotos(auctionId);
                JSONObject uiStateJobj = new JSONObject(auction.getUiState());
                SyncStatusDto dto = new SyncStatusDto();
                dto.setAuctionId(auctionId);
                // regNum is read with getString, so a missing key throws and drops the auction;
                // the fields below use opt defaults of "" or 0.
                dto.setRegNum(uiStateJobj.getString("regNum"));
                dto.setAvailablePhotos(availablePhotos);
                String syncStatusStr = auction.getStatus();
                AuctionStatusDb syncStatus;
                // An error status carries a message after the ERROR constant's text and a colon;
                // replaceAll strips every such prefix and trim removes the surrounding spaces.
                if (syncStatusStr.startsWith(AuctionStatusDb.ERROR.toString())) {
                    syncStatus = AuctionStatusDb.ERROR;
                    String syncErrorMsg = syncStatusStr.replaceAll(AuctionStatusDb.ERROR.toString() + ":", "").trim();
                    paramContext.addToSyncErrorList(auctionId, syncErrorMsg);
                } else {
                    // Any status other than an error must match an enum constant name exactly;
                    // otherwise valueOf throws and the auction is dropped by the catch.
                    syncStatus = AuctionStatusDb.valueOf(syncStatusStr);
                }
                dto.setSyncStatus(syncStatus.toString());
                dto.setCustomerName(uiStateJobj.optString("customerName", ""));
                dto.setBikeModel(uiStateJobj.optString("model", ""));
                dto.setYear(uiStateJobj.optInt("year", 0));
                dtoArray[i] = dto;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An auction that could not be read leaves its slot null; it is left out of the list.
        List<SyncStatusDto> dtoList = new ArrayList<>(Arrays.asList(dtoArray));
        // removeAll with a singleton null removes every null slot, not just the first.
        dtoList.removeAll(Collections.singleton(null));
        return dtoList.toArray(new SyncStatusDto[0]);
    }
}
