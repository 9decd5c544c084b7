/*
 * Tabbed auction screen: a ViewPager shows three fragments (upcoming, live, wins) in the order of
 * the tabs array, with the TabLayout linked to the pager. The selected tab index is remembered
 * across visits. init reads it from the autoSave preferences, and assign restores it once the
 * adapter is set. The page-change listener tracks it, and onPause writes it back.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.MyWinRepoAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.RecentlyClosedAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.RepoLiveAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.RepoUpcomingAuctionsFragment;
import lorvotro.listadapters.PagerAdapter;

public class RepoBidNowActivity extends LorvotroBaseActivity implements RepoLiveAuctionsFragment.OnFragmentInteractionListener, RecentlyClosedAuctionsFragment.OnFragmentInteractionListener, MyWinRepoAuctionsFragment.OnFragmentInteractionListener, RepoUpcomingAuctionsFragment.OnFragmentInteractionListener {

    public static final String AUTO_SAVE = "autoSave";
    /**
     * The activity itself, handed to each fragment's newInstance.
     */
    private final LorvotroBaseActivity PARENT_ACTIVITY = this;
    private final String SELECTED_TAB_INDEX = "selectedTabIndex";
    private SharedPreferences preferences;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Titles pair by index with the fragments added in assign, so the two orders must match.
     */
    private String[] tabs = {"Up Coming","Live Auctions","My Wins"};
    private int selectedTabIndex = -1;

    private PagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        reloadOnRestart = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_now);

        init();

        assign();
    }

    void init(){
        tabLayout = findViewById(R.id.tab_layout_bid_now);

        viewPager = findViewById(R.id.pager);
        mAdapter = new PagerAdapter(getSupportFragmentManager());

        preferences = getSharedPreferences(AUTO_SAVE, MODE_PRIVATE);

        // Defaults to 0, the first tab, when nothing has been saved yet.
        selectedTabIndex = preferences.getInt(SELECTED_TAB_INDEX,0);
    }

    void assign(){
        tabLayout.setupWithViewPager(viewPager);

        mAdapter.addFragment(RepoUpcomingAuctionsFragment.newInstance(PARENT_ACTIVITY), tabs[0]);
        mAdapter.addFragment(RepoLiveAuctionsFragment.newInstance(PARENT_ACTIVITY), tabs[1]);
        mAdapter.addFragment(MyWinRepoAuctionsFragment.newInstance(PARENT_ACTIVITY), tabs[2]);

        viewPager.setCurrentItem(2,true);
        viewPager.setAdapter(mAdapter);

        // Restores the saved page after setAdapter, since the pager can only select pages its
        // adapter provides.
        if(selectedTabIndex != -1) {
            viewPager.setCurrentItem(selectedTabIndex);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the field is updated here; it reaches preferences in onPause.
                selectedTabIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(SELECTED_TAB_INDEX,selectedTabIndex);

        // commit writes synchronously, so the index is stored before onPause returns.
        editor.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.e("OnResume","We are inside on resume");
    }
}
