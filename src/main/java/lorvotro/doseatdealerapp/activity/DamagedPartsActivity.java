/*
 * Builds a checklist of certification params, grouped by category, for the auction held in
 * ParamContextSingleton. On open it makes sure the auction's param rows exist. It then fills
 * header and damagedItemMap, and collects the ids of params whose stored option is the damaged one
 * into selectedParamIds, a list the adapter and saveDetails share. Saving writes an option for
 * every param and stamps the auction. If the device is connected and the photo-angle data has
 * expired, it fetches that data before opening PhotoAngleActivity.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import lorvotro.apiclient.GetDataFromServer;
import lorvotro.db.BikeCertificationParam;
import lorvotro.db.CertificationParam;
import lorvotro.db.CertificationParamOption;
import lorvotro.doseatdealerapp.R;
import lorvotro.listadapters.DamagedItemListAdapter;
import lorvotro.service.AuctionService;
import lorvotro.service.BikeCertificationParamService;
import lorvotro.service.CertificationCategoryService;
import lorvotro.service.CertificationParamService;
import lorvotro.service.CertificationparamOptionService;
import lorvotro.service.LastUpdatedService;
import lorvotro.service.PhotoAngleService;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.NetworkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user tick the damaged parts of the current auction, grouped by category. A ticked param
 * is stored with an option that is not its default, an unticked one with its default option.
 */
public class DamagedPartsActivity extends LorvotroBaseActivity
{
    long auctionId;

    TextView breadcrumbView;
    ExpandableListView damagedItemsView;

    AuctionService auctionService;
    CertificationCategoryService ccService;
    CertificationParamService cpService;
    CertificationparamOptionService cpoService;
    BikeCertificationParamService bcpService;
    LastUpdatedService luService;
    ParamContextSingleton paramContext;

    /**
     * Kept from loading so that saveDetails writes an option for the same params that were shown.
     */
    CertificationParam[] params;
    List<String> header;
    Map<String, List<CertificationParam>> damagedItemMap;
    /**
     * Shared with the list adapter; saveDetails reads it to decide which params get a damaged
     * option.
     */
    List<Long> selectedParamIds;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, DamagedPartsActivity.class, getIntent()));
        setContentView(R.layout.activity_damaged_parts);

        breadcrumbView = findViewById(R.id.breadcrumb);
        damagedItemsView = findViewById(R.id.damaged_items);

        Context context = getApplicationContext();
        auctionService = new AuctionService(context);
        ccService = new CertificationCategoryService(context);
        cpService = new CertificationParamService(context);
        cpoService = new CertificationparamOptionService(context);
        bcpService = new BikeCertificationParamService(context);
        luService = new LastUpdatedService(context);

        paramContext = ParamContextSingleton.getInstance();
        // Read once at creation; later changes to the singleton do not reach this screen.
        auctionId = paramContext.getAuctionId();

        // A bike that did not start skips the certification step, which creates these rows.
        if(!bcpService.isExists(auctionId))
        {
            bcpService.insert(auctionId);
        }

        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.new_auction) + " > " + getString(R.string.damaged_parts));
        getDamagedItemsData();

        // Must run after getDamagedItemsData, which creates the lists and the map passed here.
        damagedItemsView.setAdapter(new DamagedItemListAdapter(context, damagedItemsView, header, damagedItemMap, selectedParamIds, auctionId, this));
    }

    private void getDamagedItemsData()
    {
        header = new ArrayList<>();
        damagedItemMap = new HashMap<>();
        selectedParamIds = new ArrayList<>();

        Map<Long, String> categoryNames = ccService.getIdInfo();
        params = cpService.getAll(false);

        for(CertificationParam param : params)
        {
            // A category id with no name yields null. HashMap accepts null as a key, so such
            // params still form a group, under a null header.
            String category = categoryNames.get(param.getCategoryId());

            // header keeps categories in the order they are first seen, which a HashMap does not.
            // For params in categories X, Y, X it becomes [X, Y], with two params under X.
            if(!damagedItemMap.containsKey(category))
            {
                header.add(category);
                damagedItemMap.put(category, new ArrayList<CertificationParam>());
            }

            damagedItemMap.get(category).add(param);

            BikeCertificationParam bcp = bcpService.get(auctionId, param.getId());
            Long damagedOptionId = getOptionId(param.getId(), true);

            // A param is ticked only when its row exists, it has a non-default option, and the
            // stored option is that first non-default one. A stored null or a different
            // non-default option leaves it unticked.
            if(bcp != null && damagedOptionId != null && damagedOptionId.equals(bcp.getOptionId()))
            {
                selectedParamIds.add(param.getId());
            }
        }
    }

    /**
     * The default option of a damaged-list param means not damaged, any other option damaged.
     * Returns null when the param has no such option.
     */
    private Long getOptionId(long paramId, boolean isDamaged)
    {
        for(CertificationParamOption cpo : cpoService.getAll(paramId))
        {
            // With options [A default, B, C], isDamaged true returns B, the first non-default
            // option, and false returns A.
            if(cpo.isDefault() != isDamaged)
            {
                return cpo.getId();
            }
        }

        return null;
    }

    public void prevBtnAction(View v)
    {
        finish();
    }

    public void saveDetails(View v)
    {
        for(CertificationParam param : params)
        {
            // Every param is written, ticked or not. A ticked param that has only a default option
            // gets null.
            Long optionId = getOptionId(param.getId(), selectedParamIds.contains(param.getId()));
            bcpService.updateOption(auctionId, param.getId(), optionId);
        }

        auctionService.updateLastUpdated(auctionId);

        // Without a connection, or while the data is still fresh, the photo-angle screen opens at
        // once with whatever angles are already stored.
        if(NetworkState.isConnected(this) && luService.isExpired("photo-angles-dump")) {
            new GetPhotoAngles(this).execute();
        } else {
            startNextActivity();
        }
    }

    private void startNextActivity()
    {
        // This screen is not finished, so it stays on the back stack beneath the next one.
        Intent intent = new Intent(getBaseContext(), PhotoAngleActivity.class);
        startActivity(intent);
    }

    class GetPhotoAngles extends GetDataFromServer
    {
        GetPhotoAngles(LorvotroBaseActivity baseActivity) {
            super("http://api.example:8080/photoangles/auctions", baseActivity);
        }

        @Override
        protected void onSuccess() throws Exception {
            new PhotoAngleService(getApplicationContext()).sync(getAsJsonArray());
            // Recorded only after sync returns, so a sync that throws leaves the data expired for
            // the next save.
            luService.updateTime("photo-angles-dump");
            startNextActivity();
        }

        @Override
        protected void onError() {
            showApiCallErrorAlert(getString(R.string.unsaved_data_msg));
        }
    }
}
