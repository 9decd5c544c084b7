/*
 * Robolectric tests for the rules the bidding screens rest on: how a bid is checked on the details
 * screen, how stored auctions keep their list's category, which details button each auction type
 * gets, where a repo push message leads, and that reused list cards clear what they showed before.
 * Most tests first store auction JSON through BidReportService under the LIVE category with key 1,
 * then open the details screen or build list adapters over the stored BidReports. Dialogs are read
 * from ShadowDialog's latest dialog after the main looper is idled. Storing a category replaces
 * what that category held before, so each helper's store overwrites the previous test's LIVE list.
 */
package lorvotro.bidding;

import static lorvotro.TestSupport.waitUntil;
import static lorvotro.bidding.BiddingJobsTest.bestBid;
import static lorvotro.bidding.BiddingJobsTest.bidFromDetails;
import static lorvotro.bidding.BiddingJobsTest.bidNow;
import static lorvotro.bidding.BiddingJobsTest.card;
import static lorvotro.bidding.BiddingJobsTest.list;
import static lorvotro.bidding.BiddingJobsTest.message;
import static lorvotro.bidding.BiddingJobsTest.openDetails;
import static lorvotro.bidding.BiddingJobsTest.placeBid;
import static lorvotro.bidding.BiddingJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import lorvotro.TestSupport;
import lorvotro.db.BidReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.BidNowActivity;
import lorvotro.doseatdealerapp.activity.BikeCertificationDetailsActivity;
import lorvotro.doseatdealerapp.activity.RepoBidNowActivity;
import lorvotro.doseatdealerapp.fragment.LiveAuctionsFragment;
import lorvotro.enums.BidReportCategoryDb;
import lorvotro.firebase.MyFirebaseMessagingService;
import lorvotro.listadapters.LiveAuctionsListAdapter;
import lorvotro.listadapters.LiveRepoAuctionsListAdapter;
import lorvotro.listadapters.MyWinAuctionsListAdapter;
import lorvotro.listadapters.MyWinRepoAuctionsListAdapter;
import lorvotro.listadapters.RecentlyClosedAuctionsListAdapter;
import lorvotro.listadapters.UpcomingRepoAuctionsListAdapter;
import lorvotro.service.BidReportService;
import lorvotro.util.BidReportUtil;
import lorvotro.util.DateUtil;

/**
 * The rules the bidding jobs rest on: a bid's checks, the lists' categories, the details screen's
 * button by list, and where a push message leads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class BiddingRulesTest {
    /**
     * The category strings that BidReportService stores and queries by; every helper below stores
     * under LIVE, and only the list test also uses CLOSED.
     */
    static final String LIVE = BidReportCategoryDb.LIVE_AUCTION.toString();
    static final String CLOSED = BidReportCategoryDb.RECENTLY_CLOSED.toString();

    @Test
    public void aBidIsAMultipleOf500AndNotBelowTheBestBid() throws Exception {
        // Type 12 with bidding allowed, best bid 30000, ending in an hour. Worked cases: 30250 /
        // 500 = 60.5 is refused as no multiple; 29500 is a multiple but lies below 30000; 30000
        // equals the best bid and is accepted, so equality passes.
        BikeCertificationDetailsActivity details = details(auction(7, 30000, 3600), 12, true);

        // refusal places the bid through the details screen's own button and returns the text of
        // the dialog it raises.
        assertEquals("Bid value should be multiple of ₹500.", refusal(details, 30250));
        assertEquals("Bid value is less than highest bid.", refusal(details, 29500));
        assertTrue(BidReportUtil.isValidBid(30000, 30000, details));
    }

    @Test
    public void aBidTheServerRefusesShowsItsMessage() throws Exception {
        TestSupport.login(TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
        BidNowActivity activity = bidNow(0);
        RecyclerView list = list(activity, LiveAuctionsFragment.class);
        View card = card(list, "TN12AB1001");
        // The best bid is read from the card before any bid. The card keeps showing it after the
        // details bid below, so the card's bid lies above what the card shows but below the
        // server's new highest.
        int best = (int) bestBid(card);
        // a higher bid from the details screen, which leaves the list's best bid as it was
        BikeCertificationDetailsActivity details = openDetails(activity, card);
        bidFromDetails(details, best + 1000);

        // Worked example: with a best of 30000 the details bid is 31000 and this bid is 30500,
        // which the server refuses by quoting 31000.
        placeBid(card.findViewById(R.id.revise_bid), best + 500);

        // Polled because the server's answer arrives asynchronously; the expected text carries the
        // server's highest bid, not the one the card shows.
        waitUntil(() -> ("Error: Bid value is less than the highest bid of " + (best + 1000)).equals(dialogMessage(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void eachListKeepsItsOwnCategoryAndEndedLiveAuctionsGo() throws Exception {
        // The first argument of add and getByCategory is the same key 1 throughout; the query with
        // key 2 shows that the stored rows are not visible under another key.
        BidReportService service = new BidReportService(RuntimeEnvironment.getApplication());
        // Auction 1 ends in an hour and auction 2 ended a minute ago, both LIVE; auction 3, also
        // ended, is stored as CLOSED.
        service.add(1, new JSONArray().put(auction(1, 0, 3600)).put(auction(2, 0, -60)), LIVE);
        service.add(1, new JSONArray().put(auction(3, 0, -60)), CLOSED);

        // Only ended LIVE rows go: auction 2 is removed, auction 1 stays, and ended auction 3
        // stays because its category is CLOSED.
        service.removeObseleteLiveAuctions();

        assertEquals(1, service.getByCategory(1, LIVE).length);
        assertEquals(1, service.getByCategory(1, LIVE)[0].getId());
        assertEquals(3, service.getByCategory(1, CLOSED)[0].getId());
        assertEquals(0, service.getByCategory(2, LIVE).length);
        // a list's reload replaces that list only
        service.add(1, new JSONArray(), LIVE);
        assertEquals(0, service.getByCategory(1, LIVE).length);
        assertEquals(1, service.getByCategory(1, CLOSED).length);
    }

    @Test
    public void anAuctionKeepsTheDealersOwnBidAndItsMainPhoto() throws Exception {
        BidReportService service = new BidReportService(RuntimeEnvironment.getApplication());
        // One own bid (id 9, 29000) in "bids", and three photos of which only the second is marked
        // main.
        JSONObject withBid = auction(1, 30000, 3600).put("bids", new JSONArray().put(new JSONObject().put("id", 9).put("bidPrice", 29000)));
        withBid.put("photos", new JSONArray().put(photo("a/1.jpg", false)).put(photo("a/2.jpg", true)).put(photo("a/3.jpg", false)));
        service.add(1, new JSONArray().put(withBid).put(auction(2, 0, 3600)), LIVE);

        JSONObject stored = new JSONObject(service.get(1).getBasicDetails());
        // myBidIndex 0 is the position of that bid in the bids array; mainPhotoUrl comes from the
        // photo marked main rather than the first one, and all three photos are still kept.
        assertEquals(0, stored.getInt("myBidIndex"));
        assertEquals("a/2.jpg", stored.getString("mainPhotoUrl"));
        assertEquals(3, new JSONArray(service.get(1).getPhotos()).length());
        // Auction 2 has no bids, so its stored details carry no myBidIndex key at all.
        assertFalse(new JSONObject(service.get(2).getBasicDetails()).has("myBidIndex"));
    }

    @Test
    public void theDetailsScreensButtonFollowsTheList() throws Exception {
        // won: no bidding
        assertEquals(View.GONE, details(auction(1, 30000, -60), 14, false).findViewById(R.id.button_bid_now).getVisibility());
        // upcoming: the start time, not a bid
        JSONObject upcoming = auction(2, 0, 7200).put("startTime", 1700000000L);
        // startTime is in seconds; the button shows it multiplied by 1000 as milliseconds,
        // formatted dd-MMM-yyyy HH:mm.
        View button = details(upcoming, 15, true).findViewById(R.id.button_bid_now);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Start Date/Time " + DateUtil.toDateStr(1700000000000L, "dd-MMM-yyyy HH:mm"), ((TextView) button).getText().toString());
        // The button carries no click listener, so on this type it only displays the start time
        // and cannot start a bid.
        assertFalse(button.hasOnClickListeners());
        // recently closed, ended: a bid allowed
        assertEquals(View.VISIBLE, details(auction(3, 30000, -60), 13, true).findViewById(R.id.button_bid_now).getVisibility());
    }

    @Test
    public void aRepoAuctionsPushOpensTheRepoLists() {
        // The service is built through Robolectric so that onMessageReceived runs with a real
        // context and notification manager.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        com.google.firebase.messaging.RemoteMessage repo = message("5", "New bank vehicle", "Up for auction");
        // The isRepoBike data flag set to "true" is what sends the tap to the repo screen.
        repo.getData().put("isRepoBike", "true");

        service.onMessageReceived(repo);

        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pending intent behind notification 5, the id given to message, is the activity that
        // a tap on it opens.
        Intent opened = shadowOf(shadowOf(notifications).getNotification(5).contentIntent).getSavedIntent();
        assertEquals(RepoBidNowActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aReusedCardShowsNothingOfTheAuctionItShowedBefore() throws Exception {
        // The details screen serves only as the adapters' context here.
        BikeCertificationDetailsActivity activity = details(auction(9, 0, 3600), 12, true);
        JSONArray mine = new JSONArray().put(new JSONObject().put("id", 5).put("bidPrice", 30000));
        // an auction with a photo, a mileage and a yard, one without them, and one without its
        // city, for a normal and for a winning repo card
        JSONObject noCity = listed(auction(5, 0, 3600)), noCityWinning = listed(auction(6, 30000, 3600)).put("bids", mine);
        noCity.remove("cityName");
        noCityWinning.remove("cityName");
        ArrayList<BidReport> reports = stored(withPhotoKmAndYard(auction(1, 0, 3600)), listed(auction(2, 0, 3600)), noCity,
                withPhotoKmAndYard(auction(3, 30000, 3600)).put("bids", mine), listed(auction(4, 30000, 3600)).put("bids", mine), noCityWinning);
        LiveRepoAuctionsListAdapter liveRepo = new LiveRepoAuctionsListAdapter(activity, reports);
        UpcomingRepoAuctionsListAdapter upcoming = new UpcomingRepoAuctionsListAdapter(activity, reports);
        LiveAuctionsListAdapter live = new LiveAuctionsListAdapter(activity, reports);
        MyWinAuctionsListAdapter won = new MyWinAuctionsListAdapter(activity);
        // The two won-list adapters take their rows through addAll rather than the constructor.
        won.addAll(reports.toArray(new BidReport[0]));
        MyWinRepoAuctionsListAdapter wonRepo = new MyWinRepoAuctionsListAdapter(activity);
        wonRepo.addAll(reports.toArray(new BidReport[0]));
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[] {liveRepo, upcoming, live,
                new RecentlyClosedAuctionsListAdapter(activity, reports), won, wonRepo}) {
            for (int shown : new int[] {0, 3}) {
                // A card bound first to a full auction and then to a bare one must show no photo,
                // mileage or yard left over from the first.
                View card = boundCard(adapter, shown, shown + 1).itemView;
                TextView km = (TextView) card.findViewById(R.id.kmRun), yard = (TextView) card.findViewById(R.id.tvYard);
                assertNull(((ImageView) card.findViewById(R.id.bike_image)).getDrawable());
                assertTrue(km.getVisibility() == View.GONE || km.getText().length() == 0);
                // tvYard may be null because not every adapter's card layout has it.
                assertTrue(yard == null || yard.getText().length() == 0);
                // Binding to the auction without a city hides the card; binding it back to a full
                // auction must show it again.
                RecyclerView.ViewHolder broken = boundCard(adapter, shown, shown + 2);
                assertEquals(View.GONE, broken.itemView.getVisibility());
                adapter.bindViewHolder(broken, shown);
                assertEquals(View.VISIBLE, broken.itemView.getVisibility());
            }
        }
        // These three adapters run countdown timers; cancelling them stops further updates after
        // the test.
        liveRepo.cancelAllTimers();
        upcoming.cancelAllTimers();
        live.cancelAllTimers();
    }

    @Test
    public void aBidThatIsNoWholeNumberIsRefusedWithAMessage() throws Exception {
        BikeCertificationDetailsActivity activity = details(auction(9, 0, 3600), 12, true);
        JSONArray mine = new JSONArray().put(new JSONObject().put("id", 5).put("bidPrice", 30000));
        // Both auctions carry the dealer's bid of 30000; with a best of 30000, position 1 is the
        // winning card, and position 0 is the normal one.
        ArrayList<BidReport> reports = stored(listed(auction(1, 20000, 3600)).put("bids", mine), listed(auction(2, 30000, 3600)).put("bids", mine));
        LiveRepoAuctionsListAdapter liveRepo = new LiveRepoAuctionsListAdapter(activity, reports);
        UpcomingRepoAuctionsListAdapter upcoming = new UpcomingRepoAuctionsListAdapter(activity, reports);
        LiveAuctionsListAdapter live = new LiveAuctionsListAdapter(activity, reports);
        liveRepo.cancelAllTimers();
        upcoming.cancelAllTimers();
        live.cancelAllTimers();
        // an empty bid, from a normal and from a winning card of each list that takes bids, and
        // from the details screen
        List<View> bidButtons = new ArrayList<>();
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[] {liveRepo, upcoming, live, new RecentlyClosedAuctionsListAdapter(activity, reports)})
            for (int position : new int[] {0, 1})
                bidButtons.add(boundCard(adapter, position).itemView.findViewById(R.id.revise_bid));
        bidButtons.add(activity.findViewById(R.id.button_bid_now));
        for (View bidButton : bidButtons) {
            assertTrue(bidButton.performClick());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The input is emptied before confirming, so each button's dialog is tested with no
            // number at all.
            BiddingJobsTest.editText(dialog.getWindow().getDecorView()).setText("");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // An empty entry gets the same message as a price that is no multiple of 500.
            assertEquals("Bid value should be multiple of ₹500.", dialogMessage(ShadowDialog.getLatestDialog()));
        }
    }

    // ---- steps

    /** An auction as the lists' calls return it, ending the given seconds from now. */
    static JSONObject auction(long id, double bestBid, long endsIn) throws Exception {
        // numBids is 1 only when a best bid is given; status and onlineEndTime (seconds) follow
        // endsIn, so endsIn -60 gives an auction that ended a minute ago with status ENDED.
        return new JSONObject().put("id", id).put("brandName", "Hero").put("bikeName", "Splendor").put("year", 2019)
                .put("registrationNumber", "TN01X" + id).put("cityName", "Chennai").put("bestBid", bestBid)
                .put("numBids", bestBid > 0 ? 1 : 0).put("isRepoBike", false).put("auctionStatus", endsIn > 0 ? "LIVE" : "ENDED")
                .put("onlineEndTime", DateUtil.currTimeInSeconds() + endsIn).put("photos", new JSONArray())
                .put("usedBikeCertificationDetails", new JSONArray());
    }

    static JSONObject photo(String relativeUrl, boolean isMain) throws Exception {
        return new JSONObject().put("relativeUrl", relativeUrl).put("isMain", isMain);
    }

    /** The auction with what every list reads of it (a bank and a final price too). */
    static JSONObject listed(JSONObject auction) throws Exception {
        // Changes the given object and returns it, so calls chain with put.
        return auction.put("bankName", "State Bank").put("finalPrice", 30000);
    }

    /** The auction with a photo, a mileage and a yard. */
    static JSONObject withPhotoKmAndYard(JSONObject auction) throws Exception {
        // The single photo is marked main, so it is the one a card loads.
        return listed(auction).put("kmRun", 12000).put("yardName", "Hosur Road Yard").put("photos", new JSONArray().put(photo("a/1.jpg", true)));
    }

    /** The auctions, stored as their list stores them, in this order. */
    static ArrayList<BidReport> stored(JSONObject... auctions) throws Exception {
        // All auctions go in with one LIVE store, replacing the LIVE list stored before; each is
        // then read back by id so the returned list keeps argument order.
        BidReportService service = new BidReportService(RuntimeEnvironment.getApplication());
        service.add(1, new JSONArray(Arrays.asList(auctions)), LIVE);
        ArrayList<BidReport> reports = new ArrayList<>();
        for (JSONObject auction : auctions)
            reports.add(service.get(auction.getLong("id")));
        return reports;
    }

    /** A card of the list, bound to these positions in turn, as a scrolled list reuses it. */
    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder boundCard(RecyclerView.Adapter adapter, int... positions) {
        // The view type comes from the first position; after each bind the main looper is idled so
        // work the bind posts runs before the next bind.
        RecyclerView.ViewHolder card = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()),
                adapter.getItemViewType(positions[0]));
        for (int position : positions) {
            adapter.bindViewHolder(card, position);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return card;
    }

    /** The details screen of the auction, stored as its list stores it, opened as that list opens it. */
    static BikeCertificationDetailsActivity details(JSONObject auction, int auctionType, boolean allowToBid) throws Exception {
        // The auction is stored as LIVE under key 1 first, because the screen reads it back by the
        // "id" extra; setup drives the activity through to resumed.
        new BidReportService(RuntimeEnvironment.getApplication()).add(1, new JSONArray().put(auction), LIVE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BikeCertificationDetailsActivity.class)
                .putExtra("id", auction.getLong("id")).putExtra("allowToBid", allowToBid).putExtra("auction type", auctionType);
        return Robolectric.buildActivity(BikeCertificationDetailsActivity.class, intent).setup().get();
    }

    /** The message of the dialog that refuses the bid. */
    static String refusal(BikeCertificationDetailsActivity details, int price) {
        placeBid(details.findViewById(R.id.button_bid_now), price);
        // Idling lets the refusal dialog be shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialogMessage(ShadowDialog.getLatestDialog());
    }

    static String dialogMessage(Dialog dialog) {
        // Gives null when there is no dialog or it has no standard message view; unlike the other
        // test file's helper, this one does not check that the dialog is showing.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
