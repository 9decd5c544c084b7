package lorvotro.doseatdealerapp.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.InsuranceReportFragment;
import lorvotro.doseatdealerapp.fragment.NewInsuranceFragment;
import lorvotro.doseatdealerapp.fragment.TransferInsuranceFragment;
import lorvotro.listadapters.PagerAdapter;

public class InsuranceActivity extends LorvotroBaseActivity {

    private PagerAdapter mPagerAdapter;
    private ViewPager    mViewPager;
    private TabLayout    mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Flags are set before super.onCreate, which reads them. reloadOnRestart false keeps the
        // tabs when returning instead of recreating the activity, and showDefaultTtile false skips
        // the custom title view.
        showBackBtn = true;
        showDefaultTtile = false;
        reloadOnRestart = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        init();
        assign();
    }

    void init(){
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.viewPagerInsurance);
        mTabLayout = findViewById(R.id.tabLayoutInsurance);
    }

    void assign(){
        mTabLayout.setupWithViewPager(mViewPager);
        // Tabs appear in the order fragments are added: NEW, TRANSFER, REPORTS.
        mPagerAdapter.addFragment(new NewInsuranceFragment(),"NEW");
        mPagerAdapter.addFragment(new TransferInsuranceFragment(),"TRANSFER");
        mPagerAdapter.addFragment(new InsuranceReportFragment(),"REPORTS");
        mViewPager.setAdapter(mPagerAdapter);
        setTitle("Insurance");
    }

    /**
     * Replaces the base menu, so main_menu items such as logout are not offered on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_insurance, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed with no action; Up and other items go to the base
            // handler.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
