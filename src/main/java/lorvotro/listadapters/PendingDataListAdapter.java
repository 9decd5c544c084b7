/*
 * Lists locally stored auctions that still need work, showing for each a thumbnail, its
 * registration number, whether basic info, certification and photos are done, and an overall
 * status. Rows come from PendingDataDto items held in pdList, which getView reads by position.
 * Each inflated row keeps its views in a LayoutHandler tag, and its listeners read the current
 * item from tags that are reset on every bind. Tapping a row stores the auction id and
 * registration number in ParamContextSingleton and opens AuctionBasicInfoActivity. The sync button
 * hands the stored Auction to AuctionConfirmActivity.startSync, and the popup menu offers deletion
 * behind a confirmation dialog, after which parentActivity reloads.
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

import lorvotro.db.Auction;
import lorvotro.db.BikePhoto;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.AuctionBasicInfoActivity;
import lorvotro.doseatdealerapp.activity.AuctionConfirmActivity;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.dto.PendingDataDto;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AuctionUtil;
import lorvotro.util.ImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Two lists back this adapter: ArrayAdapter's own list, which gives the row count, and pdList,
 * which getView indexes. addAll updates both, so items added any other way reach only
 * ArrayAdapter's list.
 */
public class PendingDataListAdapter extends ArrayAdapter<PendingDataDto> {

    /**
     * English keys for labels and states; each one passes through parentActivity.toLocaleStr
     * before it is displayed.
     */
    final String BASIC_INFO = "Basic Info";
    final String CERTIFICATION = "Certification";
    final String PHOTOS = "Photos";

    final String PENDING = "Pending";
    final String COMPLETED = "Completed";

    /**
     * Items read by getView and by the row click listener; each addAll call replaces this list
     * rather than appending to it.
     */
    List<PendingDataDto> pdList;

    Context context;
    int layoutId;
    /**
     * One builder is reused for every delete confirmation; each use sets the title, message and
     * buttons again before show.
     */
    AlertDialog.Builder alertDialogBuilder;
    LorvotroBaseActivity parentActivity;

    ParamContextSingleton paramContext;
    BikePhotoService bpService;
    AuctionService auctionService;

    /**
     * The service objects are created once here and reused for every row bind and click.
     */
    public PendingDataListAdapter(Context context, int layoutId, AlertDialog.Builder alertDialogBuilder, LorvotroBaseActivity lorvotroBaseActivity) {

        super(context, layoutId);

        this.pdList = new ArrayList<PendingDataDto>();
        this.context = context;
        this.layoutId = layoutId;
        this.alertDialogBuilder = alertDialogBuilder;
        parentActivity = lorvotroBaseActivity;

        paramContext = ParamContextSingleton.getInstance();
        bpService = new BikePhotoService(context);
        auctionService = new AuctionService(context);
    }

    /**
     * Adds the items to ArrayAdapter's list, then points pdList at the given list object itself
     * rather than a copy.
     */
    public void addAll(List<PendingDataDto> pdList) {
        super.addAll(pdList);
        this.pdList = pdList;
    }

    @Override
    public void addAll(PendingDataDto[] pdArray) {
        // Arrays go through the List overload so that pdList is updated too.
        addAll(Arrays.asList(pdArray));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LayoutHandler layoutHandler;
        // The item is fetched before the recycle check because the bind steps below need it in
        // both branches.
        PendingDataDto pdDto = pdList.get(position);

        // Only a freshly inflated row has its views looked up and its listeners attached; a
        // recycled row reuses the LayoutHandler stored in its tag.
        if (row == null){
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(layoutId, parent,false);

            layoutHandler = new LayoutHandler();
            layoutHandler.bikeImageView = row.findViewById(R.id.bike_image);
            layoutHandler.regNumView = row.findViewById(R.id.registration_number);
            layoutHandler.popupMenuBtn = row.findViewById(R.id.popup_menu_button);
            layoutHandler.basicInfoStatusView = row.findViewById(R.id.basicinfo_status);
            layoutHandler.certStatusView = row.findViewById(R.id.certification_status);
            layoutHandler.photoStatusView = row.findViewById(R.id.photos_status);
            layoutHandler.lastUpdatedView = row.findViewById(R.id.last_updated);
            layoutHandler.overallStatusView = row.findViewById(R.id.overall_status);
            layoutHandler.syncBtn = row.findViewById(R.id.sync_button);

            // These listeners are attached once per inflated row, so they must not capture pdDto.
            // They read the item at click time through the tag, using the position that is
            // refreshed on every bind.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutHandler layoutHandler = (LayoutHandler) v.getTag();
                    PendingDataDto dto = pdList.get(layoutHandler.position);

                    // The selection goes into the singleton before startActivity, so it is already
                    // set when the next screen starts.
                    paramContext.setAuctionId(dto.getAuctionId());
                    paramContext.setRegNum(dto.getRegNum());

                    Intent intent = new Intent(context, AuctionBasicInfoActivity.class);
                    // NEW_TASK lets startActivity run from a context that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            layoutHandler.syncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PendingDataDto pdDto;
                    try{
                        // The tag holds the DTO bound to this row most recently; any failure in
                        // the lookup or in startSync is printed, and the tap does nothing else.
                        pdDto = (PendingDataDto) view.getTag();
                        long auctionId = pdDto.getAuctionId();

                        Auction auction = auctionService.get(auctionId);
                        AuctionConfirmActivity.startSync(auction, parentActivity);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });

            layoutHandler.popupMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PendingDataDto pendingDto = (PendingDataDto) view.getTag();
                    long auctionId = pendingDto.getAuctionId();
                    String regNum = pendingDto.getRegNum();

                    PopupMenu popupMenu = new PopupMenu(context,view);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();

                    // The handler keeps the id and registration number of the item this row showed
                    // when it was tapped.
                    PopUpMenuEventHandle popUpMenuEventHandle = new PopUpMenuEventHandle(context, auctionId, regNum);
                    popupMenu.setOnMenuItemClickListener(popUpMenuEventHandle);

                    menuInflater.inflate(R.menu.pending_data,popupMenu.getMenu());
                    popupMenu.show();
                }
            });

            row.setTag(layoutHandler);
        } else {
            layoutHandler = (LayoutHandler) row.getTag();
        }
        // Refreshed for new and recycled rows alike, so the row click listener opens the item
        // shown now.
        layoutHandler.position = position;

        long auctionId = pdDto.getAuctionId();
        // The thumbnail source is the first available photo; with none, a null path goes to
        // ImageUtil.getThumbnailBitmap.
        List<BikePhoto> availablePhotos = bpService.getAvailablePhotos(auctionId);

        String photoPath = null;
        if(availablePhotos != null && !availablePhotos.isEmpty()){
            BikePhoto bp = availablePhotos.get(0);
            photoPath = bp.getPhotoFilePath();
        }

        Bitmap bitmap = ImageUtil.getThumbnailBitmap(photoPath, context.getResources());
        layoutHandler.bikeImageView.setImageBitmap(bitmap);

        // The overall status follows AuctionUtil's certification check, not the DTO's flag.
        // Completed gives "Not Synced" and shows the sync button; otherwise the status is
        // "Pending" and the button is hidden.
        boolean isCertificationCompleted = AuctionUtil.isCertificationCompleted(parentActivity, auctionId);
        String overallStatus = parentActivity.toLocaleStr(isCertificationCompleted ? "Not Synced": PENDING);
        layoutHandler.overallStatusView.setText(overallStatus);

        layoutHandler.syncBtn.setVisibility(isCertificationCompleted ? View.VISIBLE: View.GONE);

        layoutHandler.regNumView.setText(pdDto.getRegNum());

        // Each line is a label, a colon and a state; for example, finished basic info gives
        // toLocaleStr of "Basic Info" + ": " + toLocaleStr of "Completed".
        layoutHandler.basicInfoStatusView.setText(parentActivity.toLocaleStr(BASIC_INFO)
                + ": " + parentActivity.toLocaleStr(pdDto.isBaicInfoCompleted() ?  COMPLETED: PENDING));

        layoutHandler.certStatusView.setText(parentActivity.toLocaleStr(CERTIFICATION)
                + ": " + parentActivity.toLocaleStr(pdDto.isCertificationCompleted() ?  COMPLETED: PENDING));

        layoutHandler.photoStatusView.setText(parentActivity.toLocaleStr(PHOTOS)
                + ": " + parentActivity.toLocaleStr(pdDto.isPhotosCompleted() ?  COMPLETED: PENDING));

        layoutHandler.lastUpdatedView.setText(pdDto.getLastUpdated());

        // These tags are reset on every bind because a recycled row would otherwise keep the tags
        // of the item it showed before.
        layoutHandler.syncBtn.setTag(pdDto);
        layoutHandler.popupMenuBtn.setTag(pdDto);

        return row;
    }

    /**
     * View holder stored as the row tag, so findViewById runs only once per inflated row.
     */
    class LayoutHandler{

        ImageView bikeImageView;

        TextView regNumView;
        TextView basicInfoStatusView;
        TextView certStatusView;
        TextView photoStatusView;
        TextView lastUpdatedView;
        TextView overallStatusView;
        Button syncBtn;
        Button popupMenuBtn;

        /**
         * Position of the item currently bound to this row, read by the row click listener.
         */
        int position;
    }

    /**
     * Menu click handler bound to one auction; it handles only the delete item and returns false
     * for every item.
     */
    class PopUpMenuEventHandle implements PopupMenu.OnMenuItemClickListener{

        Context context;
        Long auctionId;
        String regNum;

        public PopUpMenuEventHandle(Context context, Long auctionId, String regNum) {
            this.context = context;
            this.auctionId = auctionId;
            this.regNum = regNum;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()){
                case R.id.delete_auction:
                    // The dialog is not cancelable, so it closes only through Yes or No. Yes
                    // deletes the auction through AuctionService and then calls
                    // parentActivity.reload; No only dismisses.
                    alertDialogBuilder.setTitle(parentActivity.getResources().getString(R.string.delete_bike))
                            .setMessage(parentActivity.getResources().getString(R.string.are_you_sure_to_delete_bike, regNum))
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    auctionService.delete(auctionId);
                                    parentActivity.reload();
                                }
                            })
                            .setNegativeButton("No",null)
                            .show();
                    break;
            }
            return false;
        }
    }
}
