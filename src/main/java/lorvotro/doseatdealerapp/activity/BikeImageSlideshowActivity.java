/*
 * Shows the photos of one auction's stored bid report as swipeable pages. onCreate reads the
 * auction id and start index from the intent, loads the report through BidReportService and parses
 * its photo JSON. populateAdapter then adds one BikeImageSlideshowFragment per photo, before the
 * ViewPager gets the adapter and moves to the start index. Up navigation and the close handler
 * both finish the activity.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import lorvotro.db.BidReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.BikeImageSlideshowFragment;
import lorvotro.listadapters.PagerAdapter;
import lorvotro.service.BidReportService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that hosts the image slideshow.
 */
public class BikeImageSlideshowActivity extends LorvotroBaseActivity implements BikeImageSlideshowFragment.OnFragmentInteractionListener {
    ViewPager mPager;
    JSONArray photosJarray;
    PagerAdapter mPagerAdapter;
    BidReportService bidReportService;
    long auctionId ;
    List<String> downloadingUrls = new ArrayList<>();
    // Index of the photo to begin the slideshow with.
    int pagerStartPosition;
    String regNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            // Assigned before super.onCreate, so the flag already holds false while the base
            // class's onCreate runs.
            reloadOnRestart = false;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_bike_image_slideshow);
            Context context = getApplicationContext();
            Intent intent = getIntent();
            bidReportService = new BidReportService(context);
            auctionId = intent.getLongExtra("id", 0);
            pagerStartPosition =intent.getIntExtra("pagerStartPosition", 0);
            BidReport br = bidReportService.get(auctionId);
            try{
                // A JSON error here leaves the pager without an adapter; the outer catch handles
                // every other failure.
                photosJarray = new JSONArray(br.getPhotos());
                // Instantiate a ViewPager and a PagerAdapter.
                mPager = findViewById(R.id.pager);
                mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
                populateAdapter();
                mPager.setAdapter(mPagerAdapter);
                // ViewPager clamps an index past the last page to the last page.
                mPager.setCurrentItem(pagerStartPosition);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must run after photosJarray is parsed and mPagerAdapter is created. A photo whose setup
     * throws is skipped, so later pages move down one position and the start index counts pages,
     * not photo positions.
     */
    void populateAdapter() {
       for(int i=0; i<photosJarray.length(); i++){
           BikeImageSlideshowFragment imageFragment = new BikeImageSlideshowFragment();

           try {
               imageFragment.setAuctionId(auctionId);
               imageFragment.setPhotoDetails(photosJarray.getJSONObject(i));
               imageFragment.setParentActivity(this);
               mPagerAdapter.addFragment(imageFragment, "");
           }catch(Exception e){
               e.printStackTrace();
           }
       }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mPager != null) {
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Takes a View so it can serve as a click handler; the view is ignored and the activity
     * finishes.
     */
    public void closeActivity(View v) {
        finish();
    }
}
