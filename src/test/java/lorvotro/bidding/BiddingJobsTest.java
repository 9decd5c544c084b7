/*
 * End-to-end Robolectric tests of the dealer's bid screens, each run against the stub server after
 * logging in the seeded dealer. A typical test opens BidNowActivity or RepoBidNowActivity on one
 * tab and finds an auction card by its registration number. It bids through the dialog the card's
 * button opens, then hands a condition to waitUntil until the card, My Wins or a details screen
 * shows the new price. Lists are reloaded by calling the fragment's OnRefreshListener directly.
 * Shadow state carries the rest: ShadowDialog's latest dialog, the activity's next started intent,
 * the notification manager and network info.
 */
package lorvotro.bidding;

import static lorvotro.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import lorvotro.TestSupport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.BidNowActivity;
import lorvotro.doseatdealerapp.activity.BikeCertificationDetailsActivity;
import lorvotro.doseatdealerapp.activity.BikeImageSlideshowActivity;
import lorvotro.doseatdealerapp.activity.RepoBidNowActivity;
import lorvotro.doseatdealerapp.fragment.LiveAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.MyWinAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.MyWinRepoAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.RecentlyClosedAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.RepoLiveAuctionsFragment;
import lorvotro.doseatdealerapp.fragment.RepoUpcomingAuctionsFragment;
import lorvotro.firebase.MyFirebaseInstanceIDService;
import lorvotro.firebase.MyFirebaseMessagingService;
import lorvotro.service.BidReportService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.stubserver.StubServer;
import lorvotro.util.ImageUtil;
import lorvotro.util.SharedPrefConnector;

/**
 * The bidding jobs J20 to J28 as the seeded dealer runs them, against the stub server. A tall
 * screen keeps every card of a list laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class BiddingJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test: the stub server is started if needed, then the dealer logs in,
        // so each test begins from that pair of steps.
        StubServer.ensureStarted();
        TestSupport.login(TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
    }

    /**
     * Live tab: a bid 500 above the card's best bid must show on the same list as the highest bid
     * and on the revise button.
     */
    @Test
    public void j20_liveAuctionsAndABid() {
        RecyclerView list = list(bidNow(0), LiveAuctionsFragment.class);
        View card = card(list, "TN12AB1001");
        // bestBid returns a double and the cast drops any fraction, so a card showing "Highest
        // Bid: ₹30000.0" yields 30500 here.
        int bid = (int) bestBid(card) + 500;

        placeBid(card.findViewById(R.id.revise_bid), bid);

        // The card is looked up again on every poll because the list may rebind its children after
        // reloading. startsWith allows for a bid count after the price, and ".0" matches how
        // prices are printed as doubles.
        waitUntil(() -> text(card(list, "TN12AB1001"), R.id.tv_bid).startsWith("Highest Bid: ₹" + bid + ".0"));
        assertEquals("Update bid (Currently ₹" + bid + ".0)", text(card(list, "TN12AB1001"), R.id.revise_bid));
    }

    @Test
    public void j21_recentlyClosedAndARevisedBid() {
        BidNowActivity activity = bidNow(1);
        RecyclerView list = list(activity, RecentlyClosedAuctionsFragment.class);
        // this list shows what it loaded within the day; a pull brings it up to date
        refresh(activity, RecentlyClosedAuctionsFragment.class);
        View card = card(list, "TN12GH4004");
        int bid = (int) bestBid(card) + 500;

        placeBid(card.findViewById(R.id.revise_bid), bid);
        // The bid is taken once the dialog that placeBid opened has closed; only then is My Wins
        // checked.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        // the revised bid is the best one: the auction is won
        waitUntilWon(activity, "TN12GH4004", bid);
    }

    @Test
    public void j22_wonAuctionsNormalAndRepo() {
        // My Wins on the normal screen, then the same on the repo screen, each checked through the
        // final price on the card.
        BidNowActivity activity = bidNow(2);
        refresh(activity, MyWinAuctionsFragment.class);
        // card asserts by waiting: it returns only once the list shows this registration number.
        card(list(activity, MyWinAuctionsFragment.class), "TN12EF3003");
        // Recently Closed loads after it, and the won auction stays in My Wins
        refresh(activity, RecentlyClosedAuctionsFragment.class);
        // The swipe layout is the list's parent; waiting for its spinner to stop makes sure
        // Recently Closed has finished loading before My Wins is read again.
        SwipeRefreshLayout closed = (SwipeRefreshLayout) list(activity, RecentlyClosedAuctionsFragment.class).getParent();
        waitUntil(() -> !closed.isRefreshing());
        // A fresh screen on the My Wins tab, so the check reads what that list loads after
        // Recently Closed, not the view built earlier.
        RecyclerView won = list(bidNow(2), MyWinAuctionsFragment.class);
        assertEquals("Final price: ₹42000.0", text(card(won, "TN12EF3003"), R.id.tv_bid));

        RepoBidNowActivity repo = repoBidNow(2);
        RecyclerView repoWon = list(repo, MyWinRepoAuctionsFragment.class);
        // The list is fetched before the refresh; card then waits on the same RecyclerView until
        // the reloaded won auction appears.
        refresh(repo, MyWinRepoAuctionsFragment.class);
        assertEquals("Final price: ₹20000.0", text(card(repoWon, "KA01RS9009"), R.id.tv_bid));
    }

    @Test
    public void j23_repoUpcomingAuctionsAndABid() {
        RepoBidNowActivity activity = repoBidNow(0);
        RecyclerView list = list(activity, RepoUpcomingAuctionsFragment.class);
        View card = card(list, "KA01PQ8008");
        // Repo cards also carry the yard, which the normal cards are not checked for.
        assertEquals("Hosur Road Yard", text(card, R.id.tvYard));
        int bid = (int) bestBid(card) + 500;

        placeBid(card.findViewById(R.id.revise_bid), bid);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Unlike the live list, this list is reloaded by the test once the dialog has closed.
        refresh(activity, RepoUpcomingAuctionsFragment.class);

        // The revise button's label is polled first; the highest-bid line is then expected to
        // match the same bid.
        waitUntil(() -> text(card(list, "KA01PQ8008"), R.id.revise_bid).equals("Update bid (Currently ₹" + bid + ".0)"));
        assertTrue(text(card(list, "KA01PQ8008"), R.id.tv_bid).startsWith("Highest Bid: ₹" + bid + ".0"));
    }

    @Test
    public void j24_repoLiveAuctionsAndABid() {
        RecyclerView list = list(repoBidNow(1), RepoLiveAuctionsFragment.class);
        View card = card(list, "KA01MN7007");
        // Before the bid the card has no winner view; its appearance below is the sign that the
        // list reloaded after the bid.
        assertNull(card.findViewById(R.id.tvWinner));
        int bid = (int) bestBid(card) + 500;

        placeBid(card.findViewById(R.id.revise_bid), bid);

        // the list reloads by itself, and the card turns into the winning one
        waitUntil(() -> card(list, "KA01MN7007").findViewById(R.id.tvWinner) != null);
        assertTrue(text(card(list, "KA01MN7007"), R.id.tv_bid).startsWith("Highest Bid: ₹" + bid + ".0"));
    }

    @Test
    public void j25_auctionDetailsAndABidFromThere() {
        // A bid from the details screen, on a live auction and then on a recently closed one.
        BidNowActivity activity = bidNow(0);
        RecyclerView list = list(activity, LiveAuctionsFragment.class);
        View card = card(list, "TN12CD2002");
        int bid = (int) bestBid(card) + 500;

        // openDetails takes the activity's next started intent, so nothing else may start an
        // activity between the click and this call.
        BikeCertificationDetailsActivity details = openDetails(activity, card);
        assertTrue(text(details.getWindow().getDecorView(), R.id.city).contains("TN12CD2002"));
        ViewGroup certDetails = (ViewGroup) details.findViewById(R.id.linear_layout_cert_details);
        // The certification rows are expected in this order: Engine as the first child, Body as
        // the second.
        assertEquals("Engine", text(certDetails.getChildAt(0), R.id.tv_label));
        assertEquals("Body", text(certDetails.getChildAt(1), R.id.tv_label));

        bidFromDetails(details, bid);

        // The details screen does not reload the list, so the test pulls it before looking for the
        // new highest bid.
        refresh(activity, LiveAuctionsFragment.class);
        waitUntil(() -> text(card(list, "TN12CD2002"), R.id.tv_bid).startsWith("Highest Bid: ₹" + bid + ".0"));

        // an auction that closed lately takes a bid from its details too, and the bid wins it
        BidNowActivity closed = bidNow(1);
        refresh(closed, RecentlyClosedAuctionsFragment.class);
        View lateCard = card(list(closed, RecentlyClosedAuctionsFragment.class), "TN12VW1107");
        // As above, 500 over the late card's best bid; waitUntilWon then reloads My Wins and waits
        // for that exact final price.
        int late = (int) bestBid(lateCard) + 500;
        bidFromDetails(openDetails(closed, lateCard), late);
        waitUntilWon(closed, "TN12VW1107", late);
    }

    @Test
    public void j26_imageSlideshowOfAnAuction() {
        // Storage is mounted so the downloaded image can be written to the directory read further
        // down.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RepoBidNowActivity activity = repoBidNow(1);
        View card = card(list(activity, RepoLiveAuctionsFragment.class), "KA01MN7007");

        card.findViewById(R.id.bike_image).performClick();
        // The click on the card's image starts the slideshow; its intent is taken from the
        // activity and the slideshow is built from it.
        BikeImageSlideshowActivity slideshow = Robolectric.buildActivity(BikeImageSlideshowActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // The auction used here is expected to have three photos, one pager page each.
        assertEquals(3, ((ViewPager) slideshow.findViewById(R.id.pager)).getAdapter().getCount());
        ImageView image = (ImageView) page(slideshow, 0).findViewById(R.id.iv_bike_image);
        // the "downloading" placeholder first, then the photo's large image from the server
        waitUntil(() -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.downloading);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // kept for the next time, named by auction and size
        assertTrue(ImageUtil.getBidNowImagesDir().list()[0].startsWith("201-850x425-"));

        // opened at the third photo, it shows the third photo first
        BikeImageSlideshowActivity atThird = Robolectric.buildActivity(BikeImageSlideshowActivity.class,
                new Intent(activity, BikeImageSlideshowActivity.class).putExtra("id", 201L).putExtra("pagerStartPosition", 2)).setup().get();
        // pagerStartPosition 2 selects the third page, index 2, as the current item.
        assertEquals(2, ((ViewPager) atThird.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void j27_pushMessageOpensTheListsAndRefreshReloadsThem() throws Exception {
        // A push message whose id becomes the notification's id: message "7" is read back as
        // notification 7.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("7", "New auction", "A bike is up for auction"));
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        // The saved intent is what the notification opens; its component must be the bid screen.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BidNowActivity.class.getName(), opened.getComponent().getClassName());
        // a second message's notification opens too, after the first one was tapped
        service.onMessageReceived(message("9", "New auction", "Another bike is up for auction"));
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // send throws if the PendingIntent was cancelled, which is why the test declares throws
        // Exception; sending both checks that the first tap leaves the second usable.
        shadowOf(notificationManager).getNotification(7).contentIntent.send();
        shadowOf(notificationManager).getNotification(9).contentIntent.send();

        // The bid screen is built from the intent the first notification carried, as a tap would
        // open it.
        BidNowActivity activity = Robolectric.buildActivity(BidNowActivity.class, opened).setup().get();
        RecyclerView list = list(activity, LiveAuctionsFragment.class);
        View card = card(list, "TN12AB1001");
        int bid = (int) bestBid(card) + 500;
        // a bid from the auction's details screen, which does not reload the list
        BikeCertificationDetailsActivity details = openDetails(activity, card);
        bidFromDetails(details, bid);

        // A "Refresh Auction" message reloads the open list with no pull from the test, and posts
        // no notification of its own.
        service.onMessageReceived(message("8", "Refresh Auction", ""));

        waitUntil(() -> text(card(list, "TN12AB1001"), R.id.tv_bid).startsWith("Highest Bid: ₹" + bid + ".0"));
        // Checks that no notification 8 was posted for the refresh message.
        assertNull(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8));
    }

    @Test
    public void j28_newPushTokenRegisteredWithTheServer() {
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();

        // A token refresh must end with the current token saved under "fcm token" in shared
        // preferences.
        service.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil(() -> token.equals(SharedPrefConnector.getString(service, "fcm token", "")));
    }

    @Test
    public void theListsLoadAgainWhenTheScreenIsRecreated() throws Exception {
        // Each screen is recreated after its lists have loaded, and every tab must show its cards
        // again.
        ActivityController<RepoBidNowActivity> repo = Robolectric.buildActivity(RepoBidNowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RepoBidNowActivity.class)).setup();
        ((ViewPager) repo.get().findViewById(R.id.pager)).setCurrentItem(1, false);
        // Settling first means no load is still running when the activity is torn down and
        // rebuilt.
        settle(repo.get());
        repo.recreate();
        card(list(repo.get(), RepoUpcomingAuctionsFragment.class), "KA01PQ8008");
        card(list(repo.get(), RepoLiveAuctionsFragment.class), "KA01MN7007");
        // Repo My Wins is pulled before its card is looked for.
        refresh(repo.get(), MyWinRepoAuctionsFragment.class);
        card(list(repo.get(), MyWinRepoAuctionsFragment.class), "KA01RS9009");

        ActivityController<BidNowActivity> bid = Robolectric.buildActivity(BidNowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BidNowActivity.class)).setup();
        ((ViewPager) bid.get().findViewById(R.id.pager)).setCurrentItem(0, false);
        settle(bid.get());
        bid.recreate();
        card(list(bid.get(), LiveAuctionsFragment.class), "TN12AB1001");
        // on My Wins, Live Auctions is left behind; the screen is recreated there, offline, with
        // a recently closed auction stored, then left
        ((ViewPager) bid.get().findViewById(R.id.pager)).setCurrentItem(2, false);
        settle(bid.get());
        // A recently closed auction is stored for the logged-in user; with the network off, the
        // card expected below can only come from this stored data.
        new BidReportService(RuntimeEnvironment.getApplication()).add(AuthTokenSingleton.getInstance().getUserId(),
                new JSONArray().put(BiddingRulesTest.auction(7, 30000, -60)), BiddingRulesTest.CLOSED);
        // A null active network makes the app see itself as offline for the rest of this test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bid.recreate();
        card(list(bid.get(), RecentlyClosedAuctionsFragment.class), "TN01X7");
        card(list(bid.get(), MyWinAuctionsFragment.class), "TN12EF3003");
        // Takes the recreated screen through pause, stop and destroy.
        bid.pause().stop().destroy();
    }

    @Test
    public void aPullOfflineWithNothingStoredStopsTheSpinner() throws Exception {
        // A fresh install, so nothing is stored, and then no network: each pull below must show
        // the no-data text and stop its spinner.
        TestSupport.newInstall();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BidNowActivity bid = bidNow(1);
        RepoBidNowActivity repo = repoBidNow(1);

        pullOffline(bid, LiveAuctionsFragment.class);
        pullOffline(bid, MyWinAuctionsFragment.class);
        pullOffline(repo, RepoUpcomingAuctionsFragment.class);
        pullOffline(repo, RepoLiveAuctionsFragment.class);
        pullOffline(repo, MyWinRepoAuctionsFragment.class);
    }

    // ---- steps

    /** Waits until no list of the screen is loading. */
    static void settle(FragmentActivity activity) {
        // Fragments with no view count as settled. Every fragment view is cast-read for a
        // swipe_refresh_layout, so a fragment without one would fail here.
        waitUntil(() -> activity.getSupportFragmentManager().getFragments().stream().allMatch(f -> f.getView() == null
                || !((SwipeRefreshLayout) f.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing()));
    }

    /** Pulls the list down as a finger does (its spinner shows, then its listener runs): with nothing stored, it says so and stops. */
    static void pullOffline(FragmentActivity activity, Class<? extends Fragment> page) {
        // Relies on the layout nesting list inside swipe layout inside a parent that also holds
        // tv_no_data.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(activity, page).getParent();
        // The spinner is turned on by hand, because refresh only calls the listener and a real
        // pull would show it first.
        swipe.setRefreshing(true);
        refresh(activity, page);
        // The page's class name is the assertion message, so a failure names the tab.
        assertEquals(page.getSimpleName(), View.VISIBLE, ((View) swipe.getParent()).findViewById(R.id.tv_no_data).getVisibility());
        assertFalse(page.getSimpleName(), swipe.isRefreshing());
    }

    /** The bid screen as the dashboard's tile opens it, on the given tab. */
    static BidNowActivity bidNow(int tab) {
        // Opened with a plain intent; selecting the tab moves the pager to that page.
        BidNowActivity activity = Robolectric.buildActivity(BidNowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BidNowActivity.class)).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout_bid_now)).getTabAt(tab).select();
        return activity;
    }

    /**
     * The repo screen on the given tab, opened the same way as bidNow.
     */
    static RepoBidNowActivity repoBidNow(int tab) {
        RepoBidNowActivity activity = Robolectric.buildActivity(RepoBidNowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RepoBidNowActivity.class)).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout_bid_now)).getTabAt(tab).select();
        return activity;
    }

    static View page(FragmentActivity activity, int index) {
        // Waits until the fragment manager holds more than index fragments and the one at index
        // has a view; pages are taken in the manager's list order.
        waitUntil(() -> activity.getSupportFragmentManager().getFragments().size() > index
                && activity.getSupportFragmentManager().getFragments().get(index).getView() != null);
        return activity.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /** Opens the details of the auction on the card. */
    static BikeCertificationDetailsActivity openDetails(FragmentActivity activity, View card) {
        // The click starts the details activity; the next started intent is consumed to build it.
        card.findViewById(R.id.ll_auction_card).performClick();
        return Robolectric.buildActivity(BikeCertificationDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Bids from the details screen, which shows the bid once the server has taken it. */
    static void bidFromDetails(BikeCertificationDetailsActivity details, int price) {
        placeBid(details.findViewById(R.id.button_bid_now), price);
        // The details table prints the price as "₹ " plus the value with ".0", for example "₹
        // 30500.0" for 30500.
        waitUntil(() -> texts(details.findViewById(R.id.table_layout_basic_details)).contains("₹ " + price + ".0"));
    }

    /** Reloads My Wins until it shows the auction won at this price. */
    static void waitUntilWon(FragmentActivity activity, String regNum, int price) {
        // One reload, then waiting; the poll rebuilds the list and card lookup each time.
        refresh(activity, MyWinAuctionsFragment.class);
        waitUntil(() -> ("Final price: ₹" + price + ".0").equals(text(card(list(activity, MyWinAuctionsFragment.class), regNum), R.id.tv_bid)));
    }

    /** Pulls the list down: its swipe-to-refresh listener. */
    static void refresh(FragmentActivity activity, Class<? extends Fragment> page) {
        // Every fragment of this class gets onRefresh, so the fragment must implement
        // OnRefreshListener or the cast throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
    }

    static RemoteMessage message(String id, String title, String text) {
        // The message's data map: the id, the title that selects the behaviour and the message
        // text.
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("title", title);
        data.put("message", text);
        return new RemoteMessage(data);
    }

    static String texts(View v) {
        // A TextView yields its text and a newline, so texts of separate views cannot run together
        // in a contains check.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> page) {
        // A one-element array lets the lambda hand back the fragment; if several match, the last
        // one in the list wins.
        Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (page.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        // The list is the bids_list view inside the found fragment's view.
        return (RecyclerView) found[0].getView().findViewById(R.id.bids_list);
    }

    /** The laid-out card of the auction with this registration number, once the list shows it. */
    static View card(RecyclerView list, String regNum) {
        // Only children already laid out are searched, which is why the class runs on a tall
        // screen; if two match, the last one wins.
        View[] found = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (regNum.equals(text(list.getChildAt(i), R.id.reg_num))) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    static String text(View parent, int id) {
        View v = parent.findViewById(id);
        // Null when the view is absent; a view with that id that is not a TextView throws on the
        // cast.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The best bid a card shows ("Highest Bid: ₹30000.0 (1 bid)"), 0 for "N.A.". */
    static double bestBid(View card) {
        // The first ₹ amount is taken: "Highest Bid: ₹30000.0 (1 bid)" gives 30000.0, and "N.A."
        // has no match and gives 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("₹([0-9.]+)").matcher(text(card, R.id.tv_bid));
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** Clicks the bid button, types the bid into the dialog it opens and submits it. */
    static void placeBid(View bidButton, int price) {
        // performClick returns true only when the button has a click listener, so this asserts the
        // button is live.
        assertTrue(bidButton.performClick());
        // The dialog the click just opened, read back through ShadowDialog and cast to the support
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's view tree takes the price as a plain integer.
        editText(dialog.getWindow().getDecorView()).setText(Integer.toString(price));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static EditText editText(View v) {
        // Depth-first search that returns the first EditText found, or null when the tree has
        // none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
