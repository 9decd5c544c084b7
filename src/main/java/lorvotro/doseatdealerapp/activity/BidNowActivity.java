/*
 * Tabbed screen that shows live, recently closed and won auctions, one fragment per tab, in a
 * ViewPager. It remembers the last viewed tab in shared preferences. init must run before assign,
 * because assign uses the views, the adapter and the stored index that init loads. The selected
 * position is tracked as pages change and written on every pause.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.LiveAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.MyWinAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.RecentlyClosedAuctionsFragment;
import lorvotro.listadapters.PagerAdapter;

public class BidNowActivity extends LorvotroBaseActivity implements LiveAuctionsFragment.OnFragmentInteractionListener, RecentlyClosedAuctionsFragment.OnFragmentInteractionListener, MyWinAuctionsFragment.OnFragmentInteractionListener {

    /**
     * Public preferences file name; the tab index is the only value this screen stores there.
     */
    public static final String AUTO_SAVE = "autoSave";
    /**
     * Passed to each fragment's newInstance so the fragments get this activity.
     */
    private final LorvotroBaseActivity PARENT_ACTIVITY = this;
    private final String SELECTED_TAB_INDEX = "selectedTabIndex";

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter mAdapter;
    private SharedPreferences preferences;
    /**
     * Order matches the order fragments are added in assign; index 0 is the default tab.
     */
    private String[] tabs = {"Live Auctions", "Recently Closed", "My Wins"};
    /**
     * -1 only until init replaces it with the stored value, which defaults to 0.
     */
    private int selectedTabIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the value is in place for anything the base class does
        // during its onCreate.
        reloadOnRestart = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_now);
        init();
        assign();
    }

    void init() {
        tabLayout = findViewById(R.id.tab_layout_bid_now);
        viewPager = findViewById(R.id.pager);
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        preferences = this.getSharedPreferences(AUTO_SAVE, Context.MODE_PRIVATE);
        // Defaults to 0, so a first visit opens "Live Auctions".
        selectedTabIndex = preferences.getInt(SELECTED_TAB_INDEX, 0);

    }

    void assign() {

        tabLayout.setupWithViewPager(viewPager);
        mAdapter.addFragment(LiveAuctionsFragment.newInstance(PARENT_ACTIVITY), tabs[0]);
        mAdapter.addFragment(RecentlyClosedAuctionsFragment.newInstance(PARENT_ACTIVITY), tabs[1]);
        mAdapter.addFragment(MyWinAuctionsFragment.newInstance(PARENT_ACTIVITY), tabs[2]);
        viewPager.setAdapter(mAdapter);

        // Runs after setAdapter, so the stored index refers to a page that exists.
        if (selectedTabIndex != -1) {
            viewPager.setCurrentItem(selectedTabIndex);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This is the only place the index changes after init, so swipes and tab taps both
                // update it.
                selectedTabIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = preferences.edit();
        // Writes the index on every pause, so the next onCreate reopens the last tab.
        editor.putInt(SELECTED_TAB_INDEX, selectedTabIndex);
        editor.commit();
    }
}
