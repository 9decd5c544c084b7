/*
 * Screen where the user picks one option for each certification parameter of the current auction.
 * onCreate loads the parameters and their options into parallel lists for an expandable list. The
 * selection comes from the param context, else from the db, and a draft in shared preferences
 * replaces it when the draft belongs to this auction. onPause keeps that draft unless saveDetails
 * has written the selection to the db. saveDetails also records unselected parameters in the
 * auction's validity info and moves on to the damaged parts screen.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import lorvotro.db.Auction;
import lorvotro.db.BikeCertificationParam;
import lorvotro.db.CertificationParam;
import lorvotro.db.CertificationParamOption;
import lorvotro.doseatdealerapp.R;
import lorvotro.listadapters.CertificationParamListAdapter;
import lorvotro.service.AuctionService;
import lorvotro.service.BikeCertificationParamService;
import lorvotro.service.CertificationParamService;
import lorvotro.service.CertificationparamOptionService;
import lorvotro.service.LastUpdatedService;
import lorvotro.service.PhotoAngleService;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.util.AppExceptionHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionCertParamActivity extends LorvotroBaseActivity
{
    static final String AUTO_SAVE = "autoSaveCertParam";
    /**
     * Preferences key holding selectedChildMap as JSON; the "auctionId" key beside it tells which
     * auction the draft belongs to.
     */
    static final String SELECTED_CHILD_MAP = "selectedChildMap";

    Gson gson;
    long auctionId;
    /**
     * Maps a group index (position in params) to a child index (position in that param's options).
     * The same object is handed to the list adapter, so onPause and saveDetails read whatever it
     * holds at that time.
     */
    Map<Integer, Integer> selectedChildMap;
    /**
     * Set only in saveDetails; onPause then clears the draft instead of writing it.
     */
    boolean isDataSavedInDb;
    SharedPreferences preferences;

    TextView infoMsgView;
    TextView breadcrumbView;
    ExpandableListView certParamsView;

    AuctionService auctionService;
    CertificationParamService cpService;
    CertificationparamOptionService cpoService;
    BikeCertificationParamService bcpService;
    PhotoAngleService paService;
    LastUpdatedService luService;
    ParamContextSingleton paramContext;

    CertificationParamListAdapter listAdapter;
    List<String> header;
    Map<String, List<String>> childData;
    /**
     * Parallel to params: entry i holds the options of params[i], so group and child indexes
     * resolve to ids.
     */
    List<CertificationParamOption[]> optionsList;
    CertificationParam[] params;
    Auction auction;

    /**
     * Starts at -1, so the first expansion passes -1 to collapseGroup before any group has been
     * tracked.
     */
    int previousGroup = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, AuctionCertParamActivity.class, getIntent()));
        setContentView(R.layout.activity_auction_cert_param);

        infoMsgView = findViewById(R.id.info_msg);
        breadcrumbView = findViewById(R.id.breadcrumb);
        certParamsView = findViewById(R.id.params);
        preferences = this.getSharedPreferences(AUTO_SAVE, Context.MODE_PRIVATE);

        Context context = getApplicationContext();
        cpService = new CertificationParamService(context);
        cpoService = new CertificationparamOptionService(context);
        bcpService = new BikeCertificationParamService(context);
        auctionService = new AuctionService(context);
        paService = new PhotoAngleService(context);
        luService = new LastUpdatedService(context);

        paramContext = ParamContextSingleton.getInstance();
        gson = new Gson();
        auctionId = paramContext.getAuctionId();
        auction = auctionService.get(auctionId);

        // Inserts for this auction when isExists reports nothing. buildSelectedChildMap later
        // calls bcpService.get per parameter and uses the result directly.
        if(!bcpService.isExists(auctionId))
        {
            bcpService.insert(auctionId);
        }

        breadcrumbView.setText(getString(R.string.home) + " > " + getString(R.string.new_auction) + " > " + getString(R.string.certification));
        // Must run before the adapter is built, since it fills header, childData, optionsList and
        // the initial selectedChildMap.
        getCertParamsData();

        // restore unsaved selections left over from a previous visit to this auction
        long auctionIdInPrefs = preferences.getLong("auctionId", -1);
        // The stored id defaults to -1, so with no draft saved, or a draft for another auction,
        // the selection from getCertParamsData stays.
        if(auctionId == auctionIdInPrefs)
        {
            // With no stored map, "{}" parses to an empty map.
            String childMapInPrefsStr = preferences.getString(SELECTED_CHILD_MAP, "{}");
            Type type = new TypeToken<Map<Integer, Integer>>(){}.getType();
            Map<Integer, Integer> childMapInPrefs = gson.fromJson(childMapInPrefsStr, type);
            selectedChildMap = childMapInPrefs;
            infoMsgView.setVisibility(View.VISIBLE);
        }

        // Created after the draft restore so the adapter receives the final map object.
        listAdapter = new CertificationParamListAdapter(getApplicationContext(), header, childData, selectedChildMap, this);
        certParamsView.setAdapter(listAdapter);

        // keep only one group expanded at a time
        certParamsView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                // Example: with group 2 open, expanding group 5 collapses 2 and records 5;
                // re-expanding 5 collapses nothing.
                if(groupPosition != previousGroup)
                {
                    certParamsView.collapseGroup(previousGroup);
                }

                previousGroup = groupPosition;
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        SharedPreferences.Editor editor = preferences.edit();

        if(isDataSavedInDb)
        {
            // Clearing removes "auctionId" too, so the next visit reads -1 and ignores any old
            // draft.
            editor.clear();
        }
        else
        {
            editor.putString(SELECTED_CHILD_MAP, gson.toJson(selectedChildMap));
            editor.putLong("auctionId", auctionId);
        }

        // commit writes synchronously, so the draft is stored before the pause completes.
        editor.commit();
    }

    private void getCertParamsData()
    {
        header = new ArrayList<>();
        childData = new HashMap<>();
        optionsList = new ArrayList<>();

        params = cpService.getAll(true);

        for(CertificationParam param : params)
        {
            header.add(param.getName());

            CertificationParamOption[] cpoArray = cpoService.getAll(param.getId());
            List<String> options = new ArrayList<>();

            for(CertificationParamOption cpo : cpoArray)
            {
                options.add(cpo.getName());
            }

            // Keyed by name, so two params with the same name share one entry, the later list
            // replacing the earlier.
            childData.put(param.getName(), options);
            optionsList.add(cpoArray);
        }

        // take the selection from the param context, otherwise build it from the values stored in the db
        selectedChildMap = paramContext.getSelectedChildMap();

        if(selectedChildMap == null)
        {
            selectedChildMap = buildSelectedChildMap();
        }
    }

    /**
     * For each param index i, looks up the stored option id and turns it into a position in
     * optionsList.get(i). Example: a stored id 42 among option ids [40, 42, 44] for params[1]
     * gives {1: 1}. Params with no stored option, or with an id no longer in the list, get no
     * entry, so getErrors reports them.
     */
    private Map<Integer, Integer> buildSelectedChildMap()
    {
        Map<Integer, Integer> paramValueMap = new HashMap<>();

        for(int i = 0; i < params.length; i ++)
        {
            BikeCertificationParam bcp = bcpService.get(auctionId, params[i].getId());
            Integer optionIndex = getOptionIndex(i, bcp.getOptionId());

            if(optionIndex != -1)
            {
                paramValueMap.put(i, optionIndex);
            }
        }

        return paramValueMap;
    }

    /**
     * Returns -1 when optionId is null or matches no option; the id is unboxed so values are
     * compared, not Long objects.
     */
    private Integer getOptionIndex(int paramIndex, Long optionId)
    {
        Integer result = -1;

        if(optionId != null)
        {
            CertificationParamOption[] cpoArray = optionsList.get(paramIndex);

            for(int i = 0; i < cpoArray.length; i ++)
            {
                if(cpoArray[i].getId() == optionId.longValue())
                {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Adds one message per param index absent from the map, such as "Color is not selected."; the
     * array is empty when every param has a selection.
     */
    private JSONArray getErrors()
    {
        JSONArray errors = new JSONArray();

        for(int i = 0; i < params.length; i ++)
        {
            if(!selectedChildMap.containsKey(i))
            {
                errors.put(params[i].getName() + " is not selected.");
            }
        }

        return errors;
    }

    /**
     * Turns each stored pair of indexes back into param and option ids and writes them. Params
     * without an entry are not written, so their stored option stays.
     */
    private void updateSelected()
    {
        for(Integer paramIndex : selectedChildMap.keySet())
        {
            Integer optionIndex = selectedChildMap.get(paramIndex);

            Long paramId = params[paramIndex].getId();
            Long optionId = optionsList.get(paramIndex)[optionIndex].getId();

            bcpService.updateOption(auctionId, paramId, optionId);
        }
    }

    public void prevBtnAction(View v)
    {
        finish();
    }

    /**
     * Writes the selections first and sets the flag so onPause drops the draft. The errors array
     * then replaces "certParamsValidity" in the auction's validity JSON. The damaged parts screen
     * opens even when errors exist, so validity is recorded rather than enforced here. A non-JSON
     * validity string throws JSONException out of this method.
     */
    public void saveDetails(View v) throws JSONException
    {
        updateSelected();
        isDataSavedInDb = true;

        JSONObject auctionValidityJobj = new JSONObject(auction.getValidityInfo());

        auctionValidityJobj.put("certParamsValidity", getErrors());

        auction.setValidityInfo(auctionValidityJobj.toString());
        auctionService.update(auction);
        auctionService.updateLastUpdated(auctionId);

        Intent intent = new Intent(getBaseContext(), DamagedPartsActivity.class);
        startActivity(intent);
    }
}
