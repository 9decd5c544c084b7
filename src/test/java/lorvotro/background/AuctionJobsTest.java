/*
 * Drives the app's auction screens under Robolectric as a logged-in dealer would, building each
 * screen from the intent the previous one started, then checks the stored auction, the sync
 * service intents and what the stub server reports. setUp gives every test a fresh install, a
 * reset parameter context and a dealer login. The private helpers chain into each other
 * (basicInfo, toPhotos, toConfirm, startAuction, upload) so a test can jump to any stage of a new
 * auction. auctionId() and auction() read the current auction id from ParamContextSingleton, so
 * they reflect whichever auction the app last worked on.
 */
package lorvotro.background;

import static lorvotro.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import lorvotro.TestSupport;
import lorvotro.dao.AuctionDao;
import lorvotro.db.Auction;
import lorvotro.db.AuctionReport;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.AuctionBasicInfoActivity;
import lorvotro.doseatdealerapp.activity.AuctionCertParamActivity;
import lorvotro.doseatdealerapp.activity.AuctionConfirmActivity;
import lorvotro.doseatdealerapp.activity.CameraActivity;
import lorvotro.doseatdealerapp.activity.DamagedPartsActivity;
import lorvotro.doseatdealerapp.activity.DashboardActivity;
import lorvotro.doseatdealerapp.activity.MyAuctionsActivity;
import lorvotro.doseatdealerapp.activity.PendingDataActivity;
import lorvotro.doseatdealerapp.activity.PhotoAngleActivity;
import lorvotro.doseatdealerapp.activity.PhotoSourceActivity;
import lorvotro.doseatdealerapp.activity.PreviewConfirmActivity;
import lorvotro.doseatdealerapp.activity.SyncStatusActivity;
import lorvotro.service.AuctionReportService;
import lorvotro.service.AuctionService;
import lorvotro.service.BikeCertificationParamService;
import lorvotro.service.BikePhotoService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;

/**
 * Jobs J11 to J19: a used-bike dealer inspects a bike, creates its auction screen by screen and
 * uploads it in the background to the stub server; then the rules those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionJobsTest {

    /**
     * The Robolectric application, fetched again before each test; its shadow records the
     * activities and services the app starts.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.newInstall();
        // Drops the parameter context left by an earlier test, so the current auction id comes
        // only from this test's own steps.
        ParamContextSingleton.setInstance(null);
        // no master data yet: each step of a new auction fetches what it needs
        TestSupport.login(TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
    }

    @Test
    public void j11_basicInfoOfANewAuctionIsSavedAndLeadsToCertification() throws Exception {
        basicInfo("TN11AA1111");

        // Only peeked, not taken, so the certification screen's intent stays queued for a later
        // start().
        assertEquals(AuctionCertParamActivity.class.getName(), peekStarted().getComponent().getClassName());
        // The basic info is kept as a JSON string in the auction's ui state, read back here field
        // by field.
        JSONObject uiState = new JSONObject(auction().getUiState());
        assertEquals("TN11AA1111", uiState.getString("regNum"));
        assertEquals(3, uiState.getInt("modelId"));
        assertEquals(301, uiState.getInt("variantId"));
        // An empty errors array is how the basic-info step records that it is valid.
        assertEquals(0, new JSONObject(auction().getValidityInfo()).getJSONObject("basicInfoValidity").getJSONArray("errors").length());
    }

    @Test
    public void j12_certificationParamRatingIsStored() throws Exception {
        basicInfo("TN12AA1212");
        AuctionCertParamActivity cert = start(AuctionCertParamActivity.class);
        ((ExpandableListView) cert.findViewById(R.id.params)).expandGroup(2); // Paint
        // Group 2 is expanded before its option is clicked, since an expandable list only puts a
        // group's children in the view tree while the group is open.
        click(cert, "Original");
        ((ExpandableListView) cert.findViewById(R.id.params)).expandGroup(0);
        click(cert, "Excellent");
        click(cert, "Next");

        assertEquals(DamagedPartsActivity.class.getName(), peekStarted().getComponent().getClassName());
        // The click on Excellent must be stored as option 111 for param 11 of the current auction.
        assertEquals(111L, (long) new BikeCertificationParamService(app).get(auctionId(), 11).getOptionId());
        // An empty certParamsValidity array means no certification error remains.
        assertEquals(0, new JSONObject(auction().getValidityInfo()).getJSONArray("certParamsValidity").length());
    }

    @Test
    public void j13_tickedDamagedPartIsStoredAsDamaged() throws Exception {
        basicInfo("TN13AA1313");
        click(start(AuctionCertParamActivity.class), "Next");
        DamagedPartsActivity damaged = start(DamagedPartsActivity.class);
        click(damaged, "Mirrors");
        click(damaged, "Headlight");
        next(damaged);

        assertEquals(PhotoAngleActivity.class.getName(), peekStarted().getComponent().getClassName());
        BikeCertificationParamService bcp = new BikeCertificationParamService(app);
        // Both ticked parts are stored with their options before the photo grid opens.
        assertEquals(422L, (long) bcp.get(auctionId(), 42).getOptionId());
        assertEquals(412L, (long) bcp.get(auctionId(), 41).getOptionId());

        // the list drawn again from what is stored: an unticked part is no longer damaged
        DamagedPartsActivity again = Robolectric.buildActivity(DamagedPartsActivity.class).setup().get();
        click(again, "Headlight");
        next(again);
        // Unticking only Headlight moves param 41 to option 411 while param 42 keeps 422, so a
        // tick toggles just its own part.
        assertEquals(411L, (long) bcp.get(auctionId(), 41).getOptionId());
        assertEquals(422L, (long) bcp.get(auctionId(), 42).getOptionId());
    }

    @Test
    public void j14_photosFromCameraAndGalleryAreConfirmedPerAngle() throws Exception {
        toPhotos("TN14AA1414");
        click(start(PhotoAngleActivity.class), "Front");
        click(start(PhotoSourceActivity.class), "Take a Photo");
        takePhoto();
        PreviewConfirmActivity preview = start(PreviewConfirmActivity.class);
        // The preview's title joins the registration number and the angle with " - ".
        assertEquals("TN14AA1414 - Front", preview.getTitle().toString());
        click(preview, "Confirm & Next");

        // the next angle without a photo comes up in the camera; the dealer takes it from the gallery
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("Rear", next.getStringExtra("photoAngle"));
        // The camera opened for Rear is not used: the grid is built anew and Rear chosen, to reach
        // the source screen and pick from the gallery.
        click(Robolectric.buildActivity(PhotoAngleActivity.class).setup().get(), "Rear");
        PhotoSourceActivity source = start(PhotoSourceActivity.class);
        click(source, "Select from Gallery");
        // The gallery pick is started for a result; the test answers it itself with a file uri to
        // a JPEG it has just written.
        ShadowActivity.IntentForResult pick = shadowOf(source).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(app.getCacheDir(), "rear.jpg");
        writeImage(picked.getPath());
        shadowOf(source).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        click(start(PreviewConfirmActivity.class), "Confirm & Finish");
        click(start(PhotoAngleActivity.class), "Next");

        assertEquals(AuctionConfirmActivity.class.getName(), peekStarted().getComponent().getClassName());
        // Front from the camera and Rear from the gallery, one confirmed photo each.
        assertEquals(2, new BikePhotoService(app).getAvailablePhotos(auctionId()).size());
        // An empty photoAngleValidity array means every angle the step checks has its photo.
        assertEquals(0, new JSONObject(auction().getValidityInfo()).getJSONArray("photoAngleValidity").length());
    }

    @Test
    public void j15_confirmedAuctionIsQueuedForSync() throws Exception {
        toConfirm("TN15AA1515");
        AuctionConfirmActivity confirm = start(AuctionConfirmActivity.class);
        type(confirm, R.id.comments, "Single owner");
        click(confirm, "Start Auction");

        // Start Auction hands the auction id to the AuctionSync service; only the intent is
        // checked here, the upload itself is not run.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(AuctionSync.class.getName(), sync.getComponent().getClassName());
        assertEquals(auctionId(), sync.getLongExtra("auctionId", 0));
        // Queued but not yet uploaded.
        assertEquals("SYNC_WAITING", auction().getStatus());
        assertEquals("Single owner", new JSONObject(auction().getUiState()).getString("comments"));
        // The confirm screen also opened the sync status screen; start asserts that and builds it.
        start(SyncStatusActivity.class);
    }

    @Test
    public void j16_pendingDataResumesSyncsAndDeletes() throws Exception {
        // another dealer's registration number: its upload fails
        toConfirm("TN12AB1001");
        // toConfirm leaves this complete auction as the current one, so its id is kept before the
        // next flow replaces it.
        long complete = auctionId();
        basicInfo("TN16BB1616");
        long incomplete = auctionId();
        // Drains the activities both flows queued, so the start() below gets the one the row click
        // opens.
        clearStarted();
        PendingDataActivity pending = Robolectric.buildActivity(PendingDataActivity.class).setup().get();

        View row = row(pending, "TN16BB1616");
        // An auction that stopped after basic info has no sync button.
        assertEquals(View.GONE, row.findViewById(R.id.sync_button).getVisibility());
        // Tapping the row resumes the auction at its basic-info screen and makes it the current
        // auction again.
        row.performClick();
        start(AuctionBasicInfoActivity.class);
        assertEquals(incomplete, auctionId());

        row.findViewById(R.id.popup_menu_button).performClick();
        // Delete asks for confirmation first; answerYes presses the dialog's positive button.
        clickMenu(R.id.delete_auction);
        answerYes();
        assertNull(new AuctionService(app).get(incomplete));

        row(pending, "TN12AB1001").findViewById(R.id.sync_button).performClick();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(complete, sync.getLongExtra("auctionId", 0));
        // The sync button queues the complete auction, which moves it to SYNC_WAITING.
        assertEquals("SYNC_WAITING", new AuctionService(app).get(complete).getStatus());

        // the failed upload is pending again
        upload(sync);
        // A freshly built list shows the auction again.
        assertNotNull(find(Robolectric.buildActivity(PendingDataActivity.class).setup().get().getWindow().getDecorView(), "TN12AB1001"));

        // another dealer on the same phone sees neither list holding it
        TestSupport.login("9000000003", "seller123");
        // Both lists are built after logging in as another user, so they read that user's auctions
        // only.
        assertNull(find(Robolectric.buildActivity(PendingDataActivity.class).setup().get().getWindow().getDecorView(), "TN12AB1001"));
        assertNull(find(Robolectric.buildActivity(SyncStatusActivity.class).setup().get().getWindow().getDecorView(), "TN12AB1001"));
    }

    @Test
    public void j17_queuedAuctionIsUploadedWithItsParamsAndPhotos() throws Exception {
        // Sets the network provider's last known location before the upload, which the checks
        // below expect as the auction's latitude and longitude.
        TestSupport.deviceLocation(13.0827, 80.2707);
        upload(startAuction("TN17AA1717"));

        assertEquals("SYNCED", auction().getStatus());
        JSONObject onServer = myAuctionOnServer("TN17AA1717");
        // Two photos because toConfirm takes Front and Rear.
        assertEquals(2, onServer.getJSONArray("photos").length());
        assertEquals("13.0827", onServer.getString("latitude"));
        assertEquals("80.2707", onServer.getString("longitude"));
        // Mirrors, ticked as damaged in toPhotos, reaches the server with rating POOR and value
        // Damaged.
        assertTrue(onServer.getJSONArray("usedBikeCertificationDetails").toString()
                .contains("\"certificationParamName\":\"Mirrors\",\"paramRating\":\"POOR\",\"paramValue\":\"Damaged\""));
    }

    @Test
    public void j18_syncStatusResyncsAbortsRetriesAndDeletes() throws Exception {
        upload(startAuction("TN18AA1818"));
        long synced = auctionId();
        // Started but never uploaded, so it stays waiting.
        startAuction("TN18BB1818");
        clearStarted();
        SyncStatusActivity status = Robolectric.buildActivity(SyncStatusActivity.class).setup().get();
        // The label shows each auction's sync status in words.
        assertEquals("Synced", label(status, "TN18AA1818"));
        assertEquals("Waiting to sync", label(status, "TN18BB1818"));

        row(status, "TN18AA1818").findViewById(R.id.popup_menu_button).performClick();
        // Resync queues the already synced auction again, with its own id.
        clickMenu(R.id.resync);
        assertEquals(synced, shadowOf(app).getNextStartedService().getLongExtra("auctionId", 0));

        row(status, "TN18BB1818").findViewById(R.id.popup_menu_button).performClick();
        // Aborting sets the label to Sync Aborted and the stored status back to SYNC; retry below
        // queues it again.
        clickMenu(R.id.abort_sync);
        assertEquals("Sync Aborted", label(status, "TN18BB1818"));
        assertEquals("SYNC", auction().getStatus());
        row(status, "TN18BB1818").findViewById(R.id.retry_button).performClick();
        assertEquals(auctionId(), shadowOf(app).getNextStartedService().getLongExtra("auctionId", 0));
        assertEquals("Waiting to sync", label(status, "TN18BB1818"));

        row(status, "TN18BB1818").findViewById(R.id.popup_menu_button).performClick();
        clickMenu(R.id.delete_auction);
        answerYes();
        // auction() gives null once the current auction is deleted from the store.
        assertNull(auction());

        // auctions stored with no user mapping come up only under their own status
        for (String[] regNumStatus : new String[][] {{"TN18CC1818", "PENDING"}, {"TN18DD1818", "SYNC_WAITING"}}) {
            Auction unmapped = new Auction();
            unmapped.setStatus(regNumStatus[1]);
            unmapped.setUiState("{\"regNum\":\"" + regNumStatus[0] + "\"}");
            unmapped.setValidityInfo("{\"basicInfoValidity\":{\"errors\":[]}}");
            // Inserted through the DAO, not through AuctionService.insert with a user id, so these
            // rows have no user mapping.
            new AuctionDao(app).insert(unmapped);
        }
        // A waiting auction shows on the sync list only, a pending one on the pending list only.
        View syncList = Robolectric.buildActivity(SyncStatusActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(find(syncList, "TN18DD1818"));
        assertNull(find(syncList, "TN18CC1818"));
        View pendingList = Robolectric.buildActivity(PendingDataActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(find(pendingList, "TN18CC1818"));
        assertNull(find(pendingList, "TN18DD1818"));
    }

    @Test
    public void j19_myAuctionsListsTheUploadedAuctionAndBestBids() throws Exception {
        upload(startAuction("TN19AA1919"));
        MyAuctionsActivity mine = Robolectric.buildActivity(MyAuctionsActivity.class).setup().get();
        RecyclerView list = mine.findViewById(R.id.auctions_list);
        // The list is filled after a load, so the test runs the main looper until the adapter is
        // set.
        waitUntil(() -> list.getAdapter() != null);

        List<String> regNums = new ArrayList<>();
        // The locally stored reports for this dealer give the registration numbers the list should
        // show.
        for (AuctionReport report : new AuctionReportService(app).getAll(AuthTokenSingleton.getInstance().getUserId())) {
            regNums.add(report.getRegNum());
        }
        assertTrue(regNums.contains("TN19AA1919"));
        // One card per stored report.
        assertEquals(regNums.size(), list.getAdapter().getItemCount());

        // the dealer's seeded auction, which has bids: the best one shows
        int bestBid = 0;
        JSONArray bids = myAuctionOnServer("TN11TU1010").getJSONArray("bids");
        for (int i = 0; i < bids.length(); i++) {
            // The best bid is the highest bidPrice, e.g. bids of 50000 and 52000 give 52000.
            bestBid = Math.max(bestBid, bids.getJSONObject(i).getInt("bidPrice"));
        }
        // Scrolls the seeded auction's card into view so the list binds it before it is looked up.
        list.scrollToPosition(regNums.indexOf("TN11TU1010"));
        // Advances the main looper's clock by a second as well as running its tasks, so delayed
        // work posted there also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View card = row(mine, "Registration number: TN11TU1010");
        // The bid shows with a leading space, the rupee sign and "/-", e.g. " ₹52000/-".
        assertEquals(" ₹" + bestBid + "/-", ((TextView) card.findViewById(R.id.bid_value)).getText().toString());
        assertEquals("Congratulations, you have received the best offer", ((TextView) card.findViewById(R.id.bid_status)).getText().toString());
        assertEquals("CLOSES IN", ((TextView) card.findViewById(R.id.auction_status)).getText().toString());
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void basicInfoRecordsErrorsAndNeedsOnlyAValidRegistrationNumberToGoOn() throws Exception {
        AuctionBasicInfoActivity basic = fillBasicInfo("KA01");
        type(basic, R.id.mobile_number, "98765");
        // A number as short as "KA01" blocks Next with a toast and starts no screen, yet both
        // errors are still written to the validity info.
        basic.findViewById(R.id.next_btn).performClick();
        assertEquals("Enter a valid registration number.", ShadowToast.getTextOfLatestToast());
        assertNull(peekStarted());
        assertEquals("[\"Please enter a valid mobile number\",\"Invalid registration number.\"]",
                new JSONObject(validity()).getJSONObject("basicInfoValidity").getJSONArray("errors").toString());

        type(basic, R.id.reg_num, "KA01AB1234");
        basic.findViewById(R.id.next_btn).performClick();
        // Next may start the following screen only after background work, so the test waits for
        // it.
        waitUntil(() -> peekStarted() != null);
        // Only the registration number must be valid to go on; the mobile number error is kept but
        // does not block.
        assertEquals("[\"Please enter a valid mobile number\"]",
                new JSONObject(validity()).getJSONObject("basicInfoValidity").getJSONArray("errors").toString());
    }

    @Test
    public void auctionStartsOnlyWhenEveryStepIsComplete() throws Exception {
        toPhotos("TN20AA2020");
        // Next on the photo grid with no photos taken still leads to the confirm screen.
        click(start(PhotoAngleActivity.class), "Next");
        click(start(AuctionConfirmActivity.class), "Start Auction");

        // The toast shows the first error, then the count of the rest, here three errors in all.
        assertEquals("Front photo angle is unavailable.\n..and 2 more error(s)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        // The auction stays PENDING and no upload was queued.
        assertEquals("PENDING", auction().getStatus());

        // the dealer edits the comments after the errors and leaves: the edit is kept
        ActivityController<AuctionConfirmActivity> confirm = Robolectric.buildActivity(AuctionConfirmActivity.class).setup();
        click(confirm.get(), "Start Auction");
        type(confirm.get(), R.id.comments, "Rear photo to follow");
        // Pausing the screen is what stores the edit, read back by a fresh confirm screen.
        confirm.pause();
        assertEquals("Rear photo to follow",
                ((EditText) Robolectric.buildActivity(AuctionConfirmActivity.class).setup().get().findViewById(R.id.comments)).getText().toString());
    }

    @Test
    public void aScreenOpenedAfterAnInternalErrorAlertsOnceAndKeepsLaterState() {
        // the crash handler reopens the screen with the state it saved
        Intent reopened = new Intent(app, PendingDataActivity.class).putExtra("isExceptionOccurred", true)
                .putExtra("ParamContextObj", ParamContextSingleton.getInstance()).putExtra("AuthTokenObj", AuthTokenSingleton.getInstance());
        // The crash handler's extras: the flag plus the saved parameter context and auth token.
        ActivityController<PendingDataActivity> pending = Robolectric.buildActivity(PendingDataActivity.class, reopened).setup();
        // Opening with the flag set starts the AuctionSync service.
        assertEquals(AuctionSync.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the dealer works on another auction elsewhere and comes back
        ParamContextSingleton.setInstance(null);
        ParamContextSingleton.getInstance().setAuctionId(42);
        // Pausing, stopping and restarting the screen starts it again; the next line builds the
        // intent that started.
        pending.pause().stop().restart();
        Robolectric.buildActivity(PendingDataActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        // No second service start: the flag's work happens only once.
        assertNull(shadowOf(app).getNextStartedService());
        // The auction id set after the crash survives; the context saved in the intent did not
        // overwrite it.
        assertEquals(42, auctionId());
    }

    @Test
    public void myAuctionsPulledOfflineWithNothingStoredStopsRefreshing() {
        // No active network, so the list has nothing to fetch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MyAuctionsActivity mine = Robolectric.buildActivity(MyAuctionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout swipe = mine.findViewById(R.id.swipe_refresh_layout);

        swipe.setRefreshing(true);   // the dealer pulls the list down
        // onRefresh is what the swipe layout's listener would call.
        mine.onRefresh();

        // The spinner must stop even when nothing could be loaded, and the no-data text shows.
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void listsLeaveOutAnAuctionTheyCannotRead() {
        // auctions as first stored, before their basic info: no registration number, no validity
        for (String status : new String[] {"PENDING", "SYNC_WAITING"}) {
            Auction unread = new Auction();
            unread.setStatus(status);
            unread.setUiState("{}");
            unread.setValidityInfo("{}");
            // Inserted for the logged-in dealer, so only their missing fields keep them off the
            // lists.
            new AuctionService(app).insert(AuthTokenSingleton.getInstance().getUserId(), unread);
        }

        PendingDataActivity pending = Robolectric.buildActivity(PendingDataActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Both lists show their no-data text rather than a row for the unreadable auctions.
        assertEquals(View.VISIBLE, pending.findViewById(R.id.tv_no_data).getVisibility());
        SyncStatusActivity status = Robolectric.buildActivity(SyncStatusActivity.class).setup().get();
        assertEquals(View.VISIBLE, status.findViewById(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void aPickedPhotoThatCannotBeCopiedIsNotTaken() {
        // Opened directly with the extras PhotoSourceActivity reads, for the Rear angle.
        Intent intent = new Intent(app, PhotoSourceActivity.class).putExtra("photoAngle", "Rear").putExtra("photoAngleId", 2L);
        PhotoSourceActivity source = Robolectric.buildActivity(PhotoSourceActivity.class, intent).setup().get();
        click(source, "Select from Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(source).getNextStartedActivityForResult();
        // the gallery hands back a photo that is no longer there
        File gone = new File(app.getCacheDir(), "gone.jpg");
        // Drains started activities so that the null check below sees only what the result
        // handling started.
        clearStarted();
        shadowOf(source).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));

        assertNull(peekStarted());
        // A dialog shows instead of a preview screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverErrorLeavesTheAuctionInErrorForRetry() throws Exception {
        // the registration number of another dealer's auction: the server answers its bike id,
        // whose photos are not this dealer's to upload
        upload(startAuction("TN12AB1001"));
        // The server's error text is stored in the status after an "ERROR: " prefix.
        assertTrue(auction().getStatus().startsWith("ERROR: No such bike of yours"));

        // the background retry at the next start resumes from the saved bike id
        upload(new Intent(app, AuctionSync.class));
        // An intent with no auction id is the background retry; it meets the same server error.
        assertTrue(auction().getStatus().startsWith("ERROR: No such bike of yours"));

        SyncStatusActivity status = Robolectric.buildActivity(SyncStatusActivity.class).setup().get();
        assertEquals("Sync Error", label(status, "TN12AB1001"));
        View row = row(status, "TN12AB1001");
        // An auction in error gets a retry button, which queues it again with its own id.
        assertEquals(View.VISIBLE, row.findViewById(R.id.retry_button).getVisibility());
        row.findViewById(R.id.retry_button).performClick();
        assertEquals(auctionId(), shadowOf(app).getNextStartedService().getLongExtra("auctionId", 0));
    }

    // ---- steps of the app, as a dealer goes through them ----

    /** Opens the basic-info screen from the dashboard's new-auction tile, and fills it. */
    private AuctionBasicInfoActivity fillBasicInfo(String regNum) {
        // The tile may fetch master data before it opens the basic-info screen, hence the wait
        // below.
        Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.ll_new_auction).performClick();
        waitUntil(() -> peekStarted() != null);
        AuctionBasicInfoActivity basic = start(AuctionBasicInfoActivity.class);
        type(basic, R.id.customer_name, "Arun");
        type(basic, R.id.mobile_number, "9000011111");
        AutoCompleteTextView model = basic.findViewById(R.id.model);
        model.setText("Bajaj Pulsar 150");
        // Fires the item-click listener for suggestion 0 by hand, with null parent and view, as if
        // the first suggestion were tapped.
        model.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Spinner positions stand in for the user's picks; each screen reads the selected item.
        select(basic, R.id.variant, 1);
        select(basic, R.id.year, 2);
        type(basic, R.id.reg_num, regNum);
        type(basic, R.id.price, "60000");
        type(basic, R.id.odometer_reading, "12000");
        select(basic, R.id.owners, 1);
        select(basic, R.id.rc_status, 1);
        select(basic, R.id.insurance_status, 1);
        select(basic, R.id.hypothecation_status, 2);
        return basic;
    }

    private void basicInfo(String regNum) {
        // Presses Next and waits until the next screen has been started.
        fillBasicInfo(regNum).findViewById(R.id.next_btn).performClick();
        waitUntil(() -> peekStarted() != null);
    }

    /** Basic info, certification with its defaults, and the mirrors as damaged, up to the photo grid. */
    private void toPhotos(String regNum) {
        basicInfo(regNum);
        click(start(AuctionCertParamActivity.class), "Next");
        DamagedPartsActivity damaged = start(DamagedPartsActivity.class);
        click(damaged, "Mirrors");
        // Also waits, since the photo angles may be fetched first.
        next(damaged);
    }

    /** Damaged parts' Next, which may fetch the photo angles first. */
    private void next(DamagedPartsActivity damaged) {
        click(damaged, "Next");
        waitUntil(() -> peekStarted() != null);
    }

    /** All the steps with the camera's photos of the mandatory angles, up to the confirm screen. */
    private void toConfirm(String regNum) throws Exception {
        toPhotos(regNum);
        // Each angle ends with Confirm & Finish, so the grid comes back for the next angle.
        for (String angle : new String[] {"Front", "Rear"}) {
            click(start(PhotoAngleActivity.class), angle);
            click(start(PhotoSourceActivity.class), "Take a Photo");
            takePhoto();
            click(start(PreviewConfirmActivity.class), "Confirm & Finish");
        }
        click(start(PhotoAngleActivity.class), "Next");
    }

    /** Starts the auction from the confirm screen; returns the intent that starts its upload. */
    private Intent startAuction(String regNum) throws Exception {
        toConfirm(regNum);
        click(start(AuctionConfirmActivity.class), "Start Auction");
        // Takes the service intent, so a later getNextStartedService sees only newer starts.
        return shadowOf(app).getNextStartedService();
    }

    /** The upload that the started service runs in the background. */
    private void upload(Intent intent) {
        // Builds and creates the service, then calls onHandleIntent on the test thread, so the
        // upload has run when the call returns; the idle then delivers results posted to the main
        // looper.
        Robolectric.buildService(AuctionSync.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app takes the photo into the file that the app asks for. */
    private void takePhoto() throws Exception {
        CameraActivity camera = start(CameraActivity.class);
        // The camera intent is started for a result, with the target file in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        writeImage(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera wrote to the asked-for file, so the result carries no data.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** The seller's auction as the server reports it to the seller. */
    private static JSONObject myAuctionOnServer(String regNum) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://lorvotro.example:8080/auctions/report/myauctions").openConnection();
        // The request carries the logged-in user's token in the x-auth-token header.
        conn.setRequestProperty("x-auth-token", AuthTokenSingleton.getInstance().getToken());
        // The "\\A" delimiter makes the scanner return the whole body as one token.
        JSONArray auctions = new JSONArray(new Scanner(conn.getInputStream(), "utf-8").useDelimiter("\\A").next());
        for (int i = 0; i < auctions.length(); i++) {
            if (auctions.getJSONObject(i).getString("registrationNumber").equals(regNum)) {
                return auctions.getJSONObject(i);
            }
        }
        throw new AssertionError(regNum + " is not on the server");
    }

    private static void writeImage(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A 64 by 48 bitmap saved as JPEG at quality 90, a real image file for the app to
            // read.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Builds the activity that the app started last, with the intent that it started it with. */
    private <T extends Activity> T start(Class<T> activityClass) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The camera's and gallery's intents have no component and are skipped to reach the app's
        // own next screen.
        while (intent.getComponent() == null) {     // the camera's or the gallery's intent
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Built with the exact intent, so the screen sees the extras the app passed.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent peekStarted() {
        // Leaves the intent queued, unlike getNextStartedActivity.
        return shadowOf(app).peekNextStartedActivity();
    }

    private void clearStarted() {
        // Takes started intents until none is left.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    private long auctionId() {
        // The current auction as the app's parameter context holds it, not one the test chose.
        return ParamContextSingleton.getInstance().getAuctionId();
    }

    private Auction auction() {
        // Null once that auction is deleted.
        return new AuctionService(app).get(auctionId());
    }

    /** The validity info of the dealer's only auction. */
    private String validity() {
        // Takes the first of the dealer's auctions, which is only right while there is just one.
        return new AuctionService(app).getAll(AuthTokenSingleton.getInstance().getUserId())[0].getValidityInfo();
    }

    /** The list row or card that shows the text. */
    private static View row(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // The text must be on screen; the climb stops at the view whose parent is the list itself.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof ListView || view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String label(Activity activity, String regNum) {
        return ((TextView) row(activity, regNum).findViewById(R.id.sync_status_label)).getText().toString();
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickMenu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener with the menu item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    /** Clicks the view that shows the text, as the user would tap it. */
    private static void click(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the first view depth first whose text matches exactly.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // Climbs to the nearest clickable ancestor, e.g. a label inside a clickable row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so styled text matches its plain string; a part of
        // the text does not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
