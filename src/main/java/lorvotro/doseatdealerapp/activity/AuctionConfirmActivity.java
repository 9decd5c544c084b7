/*
 * Last step of creating an auction: shows and saves free-text comments, validates the auction, and
 * on success starts its sync. Comments live in the auction's uiState JSON. An unsaved draft of
 * them is kept in shared preferences, tagged with the auction id, between visits. startSync is
 * static and takes any LorvotroBaseActivity. It first turns uiState fields into customer and used
 * bike records, then syncs the auction and opens the sync status screen.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorvotro.db.Auction;
import lorvotro.db.Customer;
import lorvotro.db.UsedBike;
import lorvotro.doseatdealerapp.R;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.service.CustomerService;
import lorvotro.service.LastUpdatedService;
import lorvotro.service.UsedBikeService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.AuctionUtil;
import lorvotro.util.ObjectSaveUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuctionConfirmActivity extends LorvotroBaseActivity
{
    static final String AUTO_SAVE = "autoSaveAuctionConfirm";

    long auctionId;
    boolean isDataSavedInDb;
    boolean isBankRole;
    /**
     * When true, onCreate disables every view in widgetsLayout except the previous button, so the
     * user can still go back.
     */
    boolean isEditingDisabled = false;


    File filesDir;
    SharedPreferences preferences;

    AuctionService auctionService;
    CustomerService custService;
    UsedBikeService ubService;
    BikePhotoService bpService;
    LastUpdatedService luService;

    TextView infoMsgView;
    TextView breadcrumbView;
    EditText commentsView;
    LinearLayout widgetsLayout;
    Auction auction;
    Button nextBtn, prevBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, AuctionConfirmActivity.class, getIntent()));
        setContentView(R.layout.activity_auction_confirm);

        widgetsLayout = findViewById(R.id.widgets_layout);
        infoMsgView = findViewById(R.id.info_msg);
        breadcrumbView = findViewById(R.id.breadcrumb);
        commentsView = findViewById(R.id.comments);
        prevBtn = findViewById(R.id.prev_btn);
        nextBtn = findViewById(R.id.next_btn);
        preferences = this.getSharedPreferences(AUTO_SAVE, Context.MODE_PRIVATE);

        Context context = getApplicationContext();
        auctionService = new AuctionService(context);
        custService = new CustomerService(context);
        ubService = new UsedBikeService(context);
        bpService = new BikePhotoService(context);
        luService = new LastUpdatedService(context);

        ParamContextSingleton paramContext = ParamContextSingleton.getInstance();
        isBankRole = AuthTokenSingleton.getInstance().isBankRole();

        auctionId = paramContext.getAuctionId();
        isEditingDisabled = paramContext.isEditingDisabled(auctionId);
        auction = auctionService.get(auctionId);
        filesDir = getFilesDir();

        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.new_auction) + " > " + getString(R.string.confirm));

        // The draft is used only if it was saved for this same auction; the stored id otherwise
        // defaults to -1 and the comments come from uiState.
        long auctionIdInPrefs = preferences.getLong("auctionId", -1);
        if(auctionId == auctionIdInPrefs)
        {
            String commentsInPrefs = preferences.getString("comments", "");
            commentsView.setText(commentsInPrefs);
            infoMsgView.setVisibility(View.VISIBLE);
        }
        else
        {
            setComments();
        }

        // The label depends on the role, but the same startAuction handler runs for both.
        nextBtn.setText(getString(isBankRole ? R.string.sync_for_auction : R.string.start_auction));

        if(isEditingDisabled)
        {
            disableAllViews(widgetsLayout, Arrays.asList(prevBtn.getId()));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        SharedPreferences.Editor editor = preferences.edit();

        // Only a passed validation sets isDataSavedInDb, so after failed validation the typed
        // comments still go to preferences.
        if(isDataSavedInDb)
        {
            editor.clear();
        }
        else
        {
            String comments = commentsView.getText().toString();
            editor.putString("comments", comments);
            editor.putLong("auctionId", auctionId);
        }

        editor.commit();
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    public void prevBtnAction(View v)
    {
        finish();
    }

    /**
     * Comments are saved before validation, so even when errors are shown they are already in the
     * db. The draft flag is set only when the auction starts; after errors the user can still edit
     * the comments, which onPause then keeps as the draft.
     */
    public void startAuction(View v) throws Exception
    {
        saveComments();
        List<String> errors = AuctionUtil.getErrors(auction, getApplicationContext());

        if(errors.isEmpty())
        {
            isDataSavedInDb = true;
            // Disabled before syncing so further taps can't start the sync again.
            v.setEnabled(false);
            startSync(auction, this);
        }
        else
        {
            displayErrors(errors);
        }
    }

    // stores customer and used bike from the UI state, syncs the auction and opens the sync status screen
    public static void startSync(Auction auction, LorvotroBaseActivity baseActivity) throws Exception
    {
        // Order matters: the customer and used bike records are inserted before syncAuction runs,
        // and the status screen opens only after it returns. Any exception stops the sequence and
        // propagates to the caller.
        Context context = baseActivity.getApplicationContext();
        File filesDir = baseActivity.getFilesDir();
        long auctionId = auction.getId();

        addCustomer(auction, context);
        addUsedBike(auction, context);

        AuctionUtil.syncAuction(auctionId, context, getObjFile(filesDir, auctionId));
        startSyncStatusActivity(baseActivity);
    }

    private static void startSyncStatusActivity(LorvotroBaseActivity baseActivity)
    {
        baseActivity.startActivity(SyncStatusActivity.class, false);
        // Finishing removes the calling screen, so going back from the status screen does not
        // return to it.
        baseActivity.finish();
    }

    /**
     * Parses the current uiState, sets "comments", then writes the auction and its last-updated
     * time. If uiState can't be parsed, the trace is printed and nothing is written.
     */
    private void saveComments()
    {
        String comments = commentsView.getText().toString();

        try
        {
            JSONObject uiStateJobj = new JSONObject(auction.getUiState());

            uiStateJobj.put("comments", comments);
            auction.setUiState(uiStateJobj.toString());
            auctionService.update(auction);
            auctionService.updateLastUpdated(auctionId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setComments()
    {
        String comments;

        try
        {
            JSONObject uiStateJobj = new JSONObject(auction.getUiState());
            // A missing "comments" key shows an empty field; a parse failure leaves the field
            // unchanged.
            comments = uiStateJobj.has("comments") ? uiStateJobj.getString("comments") : "";
            commentsView.setText(comments);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Missing or unreadable uiState values become defaults: an empty name and mobile number 0. The
     * record is inserted already marked completed.
     */
    private static void addCustomer(Auction auction, Context context) throws JSONException
    {
        CustomerService custService = new CustomerService(context);

        JSONObject uiStateJobj = new JSONObject(auction.getUiState());
        Customer customer = new Customer();

        customer.setName(uiStateJobj.optString("customerName", ""));
        customer.setMobileNumber(uiStateJobj.optLong("mobileNum", 0));
        customer.setAuctionId(auction.getId());
        customer.setCompleted(true);

        custService.insert(customer);
    }

    private static void addUsedBike(Auction auction, Context context) throws JSONException
    {
        UsedBikeService ubService = new UsedBikeService(context);
        JSONObject uiStateJobj = new JSONObject(auction.getUiState());
        UsedBike ub = new UsedBike();

        ub.setRegNum(uiStateJobj.optString("regNum", ""));
        ub.setYear(uiStateJobj.optInt("year", 0));
        ub.setModelId(uiStateJobj.optLong("modelId", 0));
        ub.setVariantId(uiStateJobj.optLong("variantId", 0));
        ub.setKmRun(uiStateJobj.optInt("kmRun", 0));
        ub.setNumOfOwners(uiStateJobj.optInt("numOfOwners", 0));
        ub.setRcStatus(uiStateJobj.optString("rcStatus", ""));
        ub.setInsuranceStatus(uiStateJobj.optBoolean("isInsuranceValid", false));
        ub.setHypothecationStatus(uiStateJobj.optBoolean("isHypothecated", false));
        ub.setBankNocStatus(uiStateJobj.optBoolean("isBankNOCAvailable", false));
        // The BigDecimal is built from a double, so 45000.0 becomes 45000, but a fraction such as
        // 0.1 keeps the double's exact binary expansion.
        ub.setPrice(new BigDecimal(uiStateJobj.optDouble("price", 0)));
        ub.setAuctionId(auction.getId());
        ub.setCompleted(true);

        ubService.insert(ub);
    }

    private static File getObjFile(File filesDir, long auctionId)
    {
        return ObjectSaveUtil.getObjFile(filesDir, auctionId);
    }
}
