/*
 * Shows each auction's sync state in a list row and lets the user open the auction, start, retry,
 * abort or re-run its sync, clear an error, or delete it. Sync state lives in the shared
 * ParamContextSingleton. addAll seeds it from each DTO's stored status, and showSyncStatus reads
 * it to choose the row's icon, label and buttons. Rows whose sync is started are kept in a list
 * that a 5-second timer rechecks on the UI thread until their auction stops syncing.
 * cancelAllTimers stops that polling; until it is called, the timer keeps firing.
 */
package lorvotro.listadapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import lorvotro.background.AuctionSync;
import lorvotro.db.BikePhoto;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.AuctionBasicInfoActivity;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.dto.SyncStatusDto;
import lorvotro.enums.AuctionStatusDb;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AuctionUtil;
import lorvotro.util.ImageUtil;
import lorvotro.util.ObjectSaveUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncStatusListAdapter extends ArrayAdapter<SyncStatusDto> {
    
    /**
     * Kept to start the detail activity and to build the popup menu; the super constructor also
     * keeps its own copy.
     */
    Context context; 
    int layoutId;
    
    /**
     * Keys under which getView stores the row view and its DTO in the JSONObject tag of the popup
     * and retry buttons.
     */
    final String ROW = "row";
    final String SS_DTO = "ssDto";
    /**
     * Refers to this adapter so the timer and listener callbacks can call notifyDataSetChanged.
     */
    final SyncStatusListAdapter mAdapter = this;
    
    ParamContextSingleton paramContext;
    AuctionService auctionService;
    BikePhotoService bpService;
    File filesDir;
    
    AlertDialog.Builder alertDialogBuilder;
    LorvotroBaseActivity parentActivity;
    
    /**
     * Backing list that getView and the row click read by position; addAll replaces it with the
     * caller's list.
     */
    List<SyncStatusDto> ssList = new ArrayList<>();
    /**
     * Rows whose sync was started here; each timer tick refreshes them and drops any whose auction
     * is no longer syncing.
     */
    List<View> syncingRowList = new ArrayList<View>();
    
    /**
     * Drives the periodic refresh; it is never rescheduled, so after cancelAllTimers a new adapter
     * is needed to poll again.
     */
    Timer timer = new Timer();
    

    public SyncStatusListAdapter(Context context, int layoutResourceId, AlertDialog.Builder alertDialogBuilder,
                                    LorvotroBaseActivity parentActivity, File filesDir) {
        // The layout id is also kept in layoutId because getView inflates the row itself.
        super(context, layoutResourceId);
        
        this.context = context;
        this.layoutId = layoutResourceId;
        this.alertDialogBuilder = alertDialogBuilder;
        this.parentActivity = parentActivity;
        this.filesDir = filesDir;
        
        paramContext = ParamContextSingleton.getInstance();
        bpService = new BikePhotoService(context);
        auctionService = new AuctionService(context);
        
        // Copied into a final local so the anonymous TimerTask can capture it.
        final LorvotroBaseActivity parentActivityFinal = parentActivity; 
        
        // Refresh the status of syncing rows every 5 seconds on the UI thread
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view updates must be posted to
                // the UI thread.
                parentActivityFinal.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSyncStatus();
                    }
                });
            }            
        }, 0, 5000);
    }
    
    /**
     * Adds the items to the ArrayAdapter so its count matches, keeps the same list for getView,
     * and records synced and errored auctions in the shared context.
     */
    public void addAll(List<SyncStatusDto> ssList) {
        super.addAll(ssList);
        this.ssList = ssList;
        loadSyncStatus(ssList);
    }
    
    @Override
    public void addAll(SyncStatusDto[] ssArray) {
        addAll(Arrays.asList(ssArray));
    }
    
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        
        // Read from ssList, not from the ArrayAdapter's items, so ssList must hold the same
        // entries in the same order.
        final SyncStatusDto ssDto = this.ssList.get(position);
        
        final LayoutHandler layoutHandler;
                        
        // A new row is inflated and given its listeners only once. Recycled rows reuse them, so
        // each listener reads the current position, auction or tag at click time, not at creation.
        if (row == null) {
            LayoutInflater layoutInflater = 
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            row = layoutInflater.inflate(layoutId, parent, false);
            
            layoutHandler = new LayoutHandler();
            
            layoutHandler.bikeImageView = row.findViewById(R.id.bike_image);
            layoutHandler.regNumView = row.findViewById(R.id.registration_number);
            layoutHandler.syncingView = row.findViewById(R.id.sync_icon);
            layoutHandler.syncStatusView = row.findViewById(R.id.sync_status_label);
            layoutHandler.retryBtn = row.findViewById(R.id.retry_button);
            layoutHandler.okBtn = row.findViewById(R.id.ok_button);
            layoutHandler.errorMsgView = row.findViewById(R.id.sync_error);
            
            layoutHandler.custNameView = row.findViewById(R.id.cust_name);
            layoutHandler.bikeInfoView = row.findViewById(R.id.bike_info);
            layoutHandler.lastUpdatedView = row.findViewById(R.id.last_updated);
            
            layoutHandler.popupMenuBtn = row.findViewById(R.id.popup_menu_button);
            
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    LayoutHandler layoutHandler = (LayoutHandler) v.getTag();                    
                    // The holder's position is updated on every bind, so this is the item the row
                    // shows now.
                    final SyncStatusDto dto = ssList.get(layoutHandler.position);
                    
                    // The detail activity reads the selected auction and registration number from
                    // the shared context, so both are set before it starts.
                    paramContext.setAuctionId(dto.getAuctionId());
                    paramContext.setRegNum(dto.getRegNum());
                    
                    Intent intent = new Intent(context, AuctionBasicInfoActivity.class);
                    // Starting an activity from a context that may not be an Activity needs the
                    // new-task flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);             
                    context.startActivity(intent);
                }
            });
            
            layoutHandler.retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                    // The tag is replaced on every bind, so it holds the row and DTO currently
                    // shown.
                    JSONObject jobj = (JSONObject) view.getTag();
                    
                    View row = null;
                    SyncStatusDto ssDto = null;
                    
                    try {
                        row = (View) jobj.get(ROW);
                        ssDto = (SyncStatusDto) jobj.get(SS_DTO);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    startSync(ssDto, row);
                }
            });
            
            layoutHandler.okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row may have been recycled, so use the auction it currently shows
                    final long auctionId = layoutHandler.auctionId;
                    
                    // Moves the auction back to PENDING in the database and clears its error from
                    // the shared context, then reloads the screen so the list is rebuilt.
                    auctionService.updateStatus(auctionId, AuctionStatusDb.PENDING.toString());
                    paramContext.removeSyncError(auctionId);
                    parentActivity.reload();
                }
            });
            
            layoutHandler.popupMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                    JSONObject jobj = (JSONObject) view.getTag();
                    
                    View row = null;
                    SyncStatusDto ssDto = null;
                    
                    try {
                        row = (View) jobj.get(ROW);
                        ssDto = (SyncStatusDto) jobj.get(SS_DTO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    
                    PopupMenu popupMenu = new PopupMenu(SyncStatusListAdapter.this.context, view);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();     
                    PopUpMenuEventHandle popUpMenuEventHandle = new PopUpMenuEventHandle(row, ssDto);
                    popupMenu.setOnMenuItemClickListener(popUpMenuEventHandle);
                                        
                    menuInflater.inflate(R.menu.sync_status, popupMenu.getMenu());
                    
                    final long auctionId = ssDto.getAuctionId();
                    // Abort is offered only while the sync is waiting or running; re-sync only
                    // once the auction is synced.
                    boolean abortEnabled = paramContext.isSyncWaiting(auctionId) || paramContext.isSyncing(auctionId);
                    boolean isSynced = paramContext.isSynced(auctionId);                    
                    popupMenu.getMenu().findItem(R.id.abort_sync).setEnabled(abortEnabled);
                    popupMenu.getMenu().findItem(R.id.resync).setEnabled(isSynced);
                    
                    popupMenu.show();
                }
            });
            
            // The holder is stored as the row's tag so recycled rows and the timer can find its
            // views and bound auction.
            row.setTag(layoutHandler);
        } else {
            
            layoutHandler = (LayoutHandler) row.getTag();
        }
        
        // Updated on every bind, recycled or not, because the listeners and the timer read these
        // to learn which item the row now shows.
        layoutHandler.position = position;
        layoutHandler.auctionId = ssDto.getAuctionId();
        
        List<BikePhoto> availablePhotos = this.bpService.getAvailablePhotos(ssDto.getAuctionId());
        
        // Uses the first available photo's path; with no photos, or a null list, null is passed to
        // the thumbnail helper.
        String photoPath = (availablePhotos != null && !availablePhotos.isEmpty()) ?
                                 availablePhotos.get(0).getPhotoFilePath() :
                                 null;
        
        final Bitmap bitmap = ImageUtil.getThumbnailBitmap(photoPath, context.getResources());
                        
        layoutHandler.bikeImageView.setImageBitmap(bitmap);        
        layoutHandler.regNumView.setText(ssDto.getRegNum());
        
        layoutHandler.custNameView.setText(ssDto.getCustomerName());        
        // Renders the model followed by the year in parentheses, as in "Model (Year)".
        layoutHandler.bikeInfoView.setText(ssDto.getBikeModel() + " (" + ssDto.getYear() + ")");
        layoutHandler.lastUpdatedView.setText(ssDto.getLastUpdated());
        
        // Used only as a holder so one tag carries both the row view and the DTO to the popup and
        // retry listeners.
        JSONObject jobj = new JSONObject();
        
        try {
            jobj.put(ROW, row);
            jobj.put(SS_DTO, ssDto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        layoutHandler.popupMenuBtn.setTag(jobj);
        layoutHandler.retryBtn.setTag(jobj);
        
        // Called on every bind so a recycled row never keeps the buttons or error text of the item
        // it showed before.
        showSyncStatus(row, layoutHandler.auctionId);
                
        return row;
    }
    
    /**
     * Starts the sync with the auction's saved object file, redraws the row at once, then tracks
     * the row so the timer keeps refreshing it.
     */
    public void startSync(SyncStatusDto ssDto, View row) {
        final long auctionId = ssDto.getAuctionId();
        AuctionUtil.syncAuction(auctionId, context, getObjFile(auctionId));         
        updateSyncStatus(row, ssDto.getAuctionId());
        syncingRowList.add(row);
    }
    
    /**
     * Runs every 5 seconds from the timer. Each tracked row is redrawn using the auction its
     * holder is bound to now, not the one it had when the sync started.
     */
    public void updateSyncStatus() {
        
        List<View> rowsToBeDeleted = new ArrayList<>();
        
        for (final View row : syncingRowList) {
            
            LayoutHandler layoutHandler = (LayoutHandler) row.getTag();
            
            long auctionId = layoutHandler.auctionId;
            showSyncStatus(row, auctionId);
            
            if (!paramContext.isSyncing(auctionId)) {
                rowsToBeDeleted.add(row);
            }                
        }
        
        // Rebinds the visible rows so ones not tracked here also show the current state.
        mAdapter.notifyDataSetChanged();
        
        // Removal waits until after the loop; removing from the list while iterating it would
        // throw ConcurrentModificationException.
        for (View row : rowsToBeDeleted) {
            syncingRowList.remove(row);
        }
    }
    
    /**
     * Redraws one row immediately, used after starting or aborting a sync, without waiting for the
     * next tick.
     */
    public void updateSyncStatus(View row, long auctionId) {
        showSyncStatus(row, auctionId);
        mAdapter.notifyDataSetChanged();
    }
    
    public void showSyncStatus(View row, long auctionId) {
        
        // The checks run in priority order: waiting, then syncing, synced and error. An auction in
        // none of the shared lists keeps the SYNC default, which is shown as aborted with a Sync
        // button.
        AuctionStatusDb syncStatus = AuctionStatusDb.SYNC;
        
        if (paramContext.isSyncWaiting(auctionId)) {
            syncStatus = AuctionStatusDb.SYNC_WAITING;
        } else if (paramContext.isSyncing(auctionId)) {
            syncStatus = AuctionStatusDb.SYNCING;
        } else if (paramContext.isSynced(auctionId)) {
            syncStatus = AuctionStatusDb.SYNCED;
        } else if (paramContext.isSyncError(auctionId)) {
            syncStatus = AuctionStatusDb.ERROR;
        }
        
        ImageView syncingView = row.findViewById(R.id.sync_icon);
        TextView syncStatusView = row.findViewById(R.id.sync_status_label);
        Button retryBtn = row.findViewById(R.id.retry_button);        
        Button okBtn = row.findViewById(R.id.ok_button);
        TextView errorMsgView = row.findViewById(R.id.sync_error);
        
        // Every optional view is hidden first, so each case turns on only what it needs and a
        // recycled row shows nothing left over.
        syncingView.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);
        okBtn.setVisibility(View.GONE);
        errorMsgView.setVisibility(View.GONE);
        
        // SYNC_WAITING and SYNCED match no case below, so only their enum name is shown, passed
        // through toLocaleStr.
        String syncStatusStr = syncStatus.toString();
        
        switch(syncStatus) {
            case SYNCING:
                syncingView.setVisibility(View.VISIBLE);
                break;
                
            case SYNC:
                syncStatusStr = "Sync Aborted";
                retryBtn.setText(parentActivity.toLocaleStr("Sync"));
                retryBtn.setVisibility(View.VISIBLE);
                break;
                
            case ERROR:
                syncStatusStr = "Sync Error";
                
                // Until certification is completed the error can only be acknowledged with OK;
                // after that a Retry button is offered.
                if (!AuctionUtil.isCertificationCompleted(context, auctionId)) {
                    okBtn.setVisibility(View.VISIBLE);
                } else {
                    retryBtn.setText(parentActivity.toLocaleStr("Retry"));
                    retryBtn.setVisibility(View.VISIBLE);
                }
                errorMsgView.setVisibility(View.VISIBLE);
                errorMsgView.setText(paramContext.getSyncError(auctionId));
                break;
        }
        
        syncStatusView.setText(parentActivity.toLocaleStr(syncStatusStr));
    }
    
    private File getObjFile(long auctionId) {
        return ObjectSaveUtil.getObjFile(this.filesDir, auctionId);
    }
    
    /**
     * Seeds the shared context from the DTOs' stored status. An exact SYNCED match marks the
     * auction synced; any status starting with ERROR is stored whole as its error message. Other
     * statuses add nothing.
     */
    private void loadSyncStatus(List<SyncStatusDto> ssList) {
        for (SyncStatusDto ssDto : ssList) {
            long bikeId = ssDto.getAuctionId();
            String syncStatus = ssDto.getSyncStatus();
            
            if (syncStatus.equals(AuctionStatusDb.SYNCED.toString())) {
                paramContext.addToSyncedList(bikeId);
            } else if (syncStatus.startsWith(AuctionStatusDb.ERROR.toString())) {
                paramContext.addToSyncErrorList(bikeId, syncStatus );
            }
        }        
    }
    
    /**
     * Timer.cancel stops later runs; the task already running may still finish.
     */
    public void cancelAllTimers() {
        timer.cancel();
    }
    
    /**
     * View holder kept as each row's tag, so row views are found once at inflation rather than on
     * every bind.
     */
    class LayoutHandler {
        ImageView bikeImageView; 
        TextView regNumView; 
        TextView syncStatusView; 
        ImageView syncingView; 
        Button retryBtn;
        Button okBtn;
        TextView errorMsgView;
        
        TextView custNameView;
        TextView bikeInfoView;
        TextView lastUpdatedView;
        
        Button popupMenuBtn;
        
        /**
         * The position and auction the row shows now, rewritten on every getView.
         */
        int position;
        long auctionId;
    }
    
    /**
     * Handles one popup menu's choices for the row and DTO bound when that popup was opened.
     */
    class PopUpMenuEventHandle implements PopupMenu.OnMenuItemClickListener {
        
        View row = null;
        SyncStatusDto ssDto = null;
        
        public PopUpMenuEventHandle(View row, SyncStatusDto ssDto) {
            this.row = row;
            this.ssDto = ssDto;
        }
        
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            
            final int menuItemId = menuItem.getItemId();
            
            if (menuItemId == R.id.delete_auction) {
                
                final String REG_NUM = ssDto.getRegNum();
                
                // Deletion waits for confirmation, and the dialog cannot be dismissed without
                // choosing; Yes deletes the auction and reloads, No does nothing.
                alertDialogBuilder
                    .setTitle(parentActivity.getResources().getString(R.string.delete_bike))
                    .setMessage(parentActivity.getResources().getString(R.string.are_you_sure_to_delete_bike, REG_NUM))
                    .setCancelable(false)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            
                            auctionService.delete(ssDto.getAuctionId());
                            parentActivity.reload();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
                
            } else if (menuItemId == R.id.abort_sync) {
                
                final long auctionId = ssDto.getAuctionId();
                
                // Rolls back the sync with the auction's saved object file, then redraws the row
                // so the shared state's new value shows at once.
                AuctionSync.rollbackSync(auctionId, context, getObjFile(auctionId));
                
                updateSyncStatus(row, auctionId);
                
            } else if (menuItemId == R.id.resync) {
                
                startSync(ssDto, row);
            }
            
            // Returning false tells the menu the click was not consumed.
            return false;
        }
    }
}
