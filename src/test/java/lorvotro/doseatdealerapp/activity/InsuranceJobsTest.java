/*
 * Drives the dealer app's insurance and loan screens under Robolectric the way a user would, then
 * checks the validation and status rules beneath them. Each test starts from a new install with
 * the dealer logged in. It opens screens from the dashboard tile, the hub tab's fab or a form, and
 * fills them through helper steps that fake the camera, the gallery and the date pickers. It runs
 * the InsuranceSync upload service by hand through runService. The helpers idle the main looper
 * after actions that post work, so the assertions see the result. The assertions read hub list
 * rows, dialogs, toasts and the local InsuranceService and InsuranceTransferService stores.
 */
package lorvotro.doseatdealerapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import lorvotro.background.InsuranceSync;
import lorvotro.db.Insurance;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.fragment.InsuranceReportFragment;
import lorvotro.doseatdealerapp.fragment.NewInsuranceFragment;
import lorvotro.doseatdealerapp.fragment.TransferInsuranceFragment;
import lorvotro.enums.InsuranceStatusDb;
import lorvotro.listadapters.GeneratePremuimRecyclerViewAdapter;
import lorvotro.service.InsuranceService;
import lorvotro.service.InsuranceTransferService;
import lorvotro.singleton.Constants;
import lorvotro.TestSupport;
import lorvotro.stubserver.StubServer;

/**
 * Insurance and loans (J29 to J35) as a dealer runs them from the dashboard, against the stub
 * server; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobsTest {
    /**
     * Application under test, fetched again in each setUp; used for strings, for the shadows of
     * started services and broadcasts, and to reach the ConnectivityManager.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The stub server is started before the install reset and the login, so each test begins
        // from newInstall's state with the dealer logged in.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        TestSupport.newInstall();
        TestSupport.login(TestSupport.DEALER_MOBILE, TestSupport.DEALER_PASSWORD);
    }

    // ---- the jobs

    @Test
    public void j29HubListsUploadStatusAndRetries() {
        ActivityController<InsuranceActivity> hub = openHub();
        // The hub's pager tabs are NEW, TRANSFER and REPORTS in that order; j30 later selects
        // reports by index 2.
        assertEquals("NEW", tabTitle(hub.get(), 0));
        assertEquals("TRANSFER", tabTitle(hub.get(), 1));
        assertEquals("REPORTS", tabTitle(hub.get(), 2));
        // a valid request with a registration number and ID 1 but no RC; its upload runs offline
        NewInsuranceActivity form = newRequest(hub);
        fill(form, "KA01AB1234");
        gallery(form, R.id.buttonUploadID1, "id1.jpg");
        submit(form, R.string.new_insurance_request_made);
        // The first upload runs offline so the photo stays PENDING; the network then comes back
        // before the hub resumes, and the test pauses and resumes the hub after each service run
        // before it reads rows.
        setConnected(false);
        runService(shadowOf(app).getNextStartedService());
        setConnected(true);
        hub.pause().resume();

        // With no RC photo the RC part of the row is hidden; the ID 1 photo's status shows in
        // textViewPreviousInsuranceStatus, as j32 also shows.
        View row = row(hub.get(), NewInsuranceFragment.class, 0);
        assertEquals(View.GONE, row.findViewById(R.id.llRC).getVisibility());
        assertEquals("PENDING", text(row, R.id.textViewPreviousInsuranceStatus));
        // Retry starts the service again with the same NEW extra that a fresh request uses; run
        // with the network back, it turns the status to UPLOADED and hides Retry.
        row.findViewById(R.id.textViewRetry).performClick();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals("NEW", retry.getStringExtra("insurance transfer upload intent"));
        runService(retry);

        row = row(hub.get(), NewInsuranceFragment.class, 0);
        assertEquals("UPLOADED", text(row, R.id.textViewPreviousInsuranceStatus));
        assertEquals(View.GONE, row.findViewById(R.id.textViewRetry).getVisibility());
    }

    @Test
    public void j29HubListensForUploadsOnlyWhileItShows() {
        ActivityController<InsuranceActivity> hub = openHub();
        // The intent carries the default category, so under IntentFilter matching it reaches only
        // a receiver whose filter also lists that category.
        Intent uploaded = new Intent("new insurance broadcast").addCategory(Intent.CATEGORY_DEFAULT);

        // Two pause/resume cycles must still leave exactly one matching receiver, so repeated
        // resumes do not stack registrations.
        hub.pause().resume().pause().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(uploaded).size());
        // After pause, stop and destroy no matching receiver remains.
        hub.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(uploaded).isEmpty());
    }

    @Test
    public void j30ReportsByMonth() {
        ActivityController<InsuranceActivity> hub = openHub();
        NewInsuranceActivity form = newRequest(hub);
        // An empty registration number is accepted here because an RC photo follows; the rules
        // test shows the form wants an RC, or a registration number with ID 1.
        fill(form, "");
        camera(form, R.id.buttonUploadRC);
        submit(form, R.string.new_insurance_request_made);

        ((ViewPager) hub.get().findViewById(R.id.viewPagerInsurance)).setCurrentItem(2);
        // Gives the page change and the reports fragment's setup 100 ms of looper time.
        settle();
        View reports = fragmentView(hub.get(), InsuranceReportFragment.class);
        RecyclerView tp = reports.findViewById(R.id.rvThirdPartyReport);
        // The report list's adapter is set later than the page change, so the test polls for it
        // before it reads any row.
        TestSupport.waitUntil(() -> tp.getAdapter() != null);
        settle();
        View month = tp.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 is the current month in English as SimpleDateFormat's MMMM yyyy pattern formats
        // it: the full month name, then the four-digit year.
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(new Date()), text(month, R.id.tvMonth));
        // At least the request just submitted counts this month; the check allows more.
        assertTrue(Integer.parseInt(text(month, R.id.tvTotalCount)) >= 1);
        assertEquals(View.GONE, reports.findViewById(R.id.textViewMessage).getVisibility());
    }

    @Test
    public void j31ThirdPartyPricesAndPremiumEstimate() {
        ActivityController<InsuranceActivity> hub = openHub();
        NewInsuranceActivity form = newRequest(hub);
        // The third-party prices fill in after the form opens, so the test waits for the first
        // price before it compares the figures.
        TestSupport.waitUntil(() -> text(form.getWindow().getDecorView(), R.id.textView75ccWithPA).length() > 0);
        assertEquals("850", text(form.getWindow().getDecorView(), R.id.textView75ccWithPA));
        assertEquals("2850", text(form.getWindow().getDecorView(), R.id.textView350ccWithoutPA));

        // Choosing comprehensive reveals the bike, registration-date and estimate section.
        form.findViewById(R.id.radioButtonComprehensive).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayoutComprehensive).getVisibility());
        AutoCompleteTextView bike = form.findViewById(R.id.textViewSelectBike);
        // The typed text brings suggestions later; the test waits, puts the first suggestion into
        // the field and calls the item-click listener by hand with position 0, because setting the
        // text alone is not a pick.
        bike.setText("twin");
        TestSupport.waitUntil(() -> bike.getAdapter() != null && bike.getAdapter().getCount() > 0);
        bike.setText((String) bike.getAdapter().getItem(0));
        bike.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // DatePickerDialog months are zero-based, so 5 is June.
        pickDate(form, R.id.textViewRegistrationDate, 2020, 5, 15);
        form.findViewById(R.id.buttonGenerateEstimate).performClick();

        RecyclerView premiums = form.findViewById(R.id.recyclerViewPremium);
        TestSupport.waitUntil(() -> form.findViewById(R.id.cvEstimatePremium).getVisibility() == View.VISIBLE);
        settle();
        // The estimate gives three premium cards; card 0 starts checked, and clicking card 1's
        // layout moves the single check to it.
        assertEquals(3, premiums.getAdapter().getItemCount());
        View first = premiums.findViewHolderForAdapterPosition(0).itemView;
        View second = premiums.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(text(first, R.id.tvAmount).startsWith("Premium amount: "));
        assertTrue(((RadioButton) first.findViewById(R.id.rbPremium)).isChecked());
        second.findViewById(R.id.rlPremiumCard).performClick();
        assertTrue(((RadioButton) second.findViewById(R.id.rbPremium)).isChecked());
        assertFalse(((RadioButton) first.findViewById(R.id.rbPremium)).isChecked());
        // cards drawn again on a scroll: row 0's, and the chosen row's card for row 2 and back
        RecyclerView.Adapter adapter = premiums.getAdapter();
        RecyclerView.ViewHolder secondCard = premiums.findViewHolderForAdapterPosition(1);
        // Rebinding position 0 after card 1 was chosen must leave its radio unchecked, so the
        // adapter decides the check from its stored choice, not from the view's old state.
        adapter.bindViewHolder(premiums.findViewHolderForAdapterPosition(0), 0);
        assertFalse(((RadioButton) first.findViewById(R.id.rbPremium)).isChecked());
        // The chosen card shows the selected premium's IDV after an 'Idv: ' prefix.
        assertEquals("Idv: " + ((GeneratePremuimRecyclerViewAdapter) adapter).getSelectedPremium().getIdv(), text(second, R.id.tvIdv));
        // Binding card 1's holder to position 2 clears its radio and binding it back to 1 checks
        // it again: the check follows the position, not the view holder.
        adapter.bindViewHolder(secondCard, 2);
        assertFalse(((RadioButton) second.findViewById(R.id.rbPremium)).isChecked());
        adapter.bindViewHolder(secondCard, 1);
        assertTrue(((RadioButton) second.findViewById(R.id.rbPremium)).isChecked());

        // the comprehensive request goes with the chosen estimate
        fill(form, "");
        // The comprehensive request is then submitted like a third-party one, with an RC in place
        // of a registration number.
        camera(form, R.id.buttonUploadRC);
        submit(form, R.string.new_insurance_request_made);
    }

    @Test
    public void j32NewRequestWithPhotosUploadsAndShowsUploaded() {
        ActivityController<InsuranceActivity> hub = openHub();
        NewInsuranceActivity form = newRequest(hub);
        fill(form, "TN09CD4321");
        camera(form, R.id.buttonUploadRC);
        // Once the camera returns, the RC thumbnail is visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageViewUploadRC).getVisibility());
        gallery(form, R.id.buttonUploadID1, "id1.jpg");
        gallery(form, R.id.buttonUploadID2, "id2.jpg");
        submit(form, R.string.new_insurance_request_made);
        // After OK on the confirmation dialog the form is finishing.
        assertTrue(form.isFinishing());

        // Submitting started InsuranceSync with the NEW extra; runService runs it on the test
        // thread, online this time.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals("NEW", upload.getStringExtra("insurance transfer upload intent"));
        runService(upload);
        hub.pause().resume();
        View row = row(hub.get(), NewInsuranceFragment.class, 0);
        // The registration number is shown after a 'Registration number: ' label.
        assertEquals("Registration number: TN09CD4321", text(row, R.id.textViewRegistrationNumber));
        assertEquals("UPLOADED", text(row, R.id.textViewRCStatus));
        assertEquals("UPLOADED", text(row, R.id.textViewPreviousInsuranceStatus));
        // All three photo statuses read UPLOADED, so Retry is hidden.
        assertEquals("UPLOADED", text(row, R.id.textViewID2Status));
        assertEquals(View.GONE, row.findViewById(R.id.textViewRetry).getVisibility());
    }

    @Test
    public void j33TransferRequestWithRcUploads() {
        ActivityController<InsuranceActivity> hub = openHub();
        // The transfer tab has its own fab, which opens the transfer form.
        NewInsuranceTransferActivity form = (NewInsuranceTransferActivity) next(hub.get(), fab(hub.get(), TransferInsuranceFragment.class));
        ((TextView) form.findViewById(R.id.editTextInsuranceRegistrationNumber)).setText("mh12ef5678");
        camera(form, R.id.buttonUploadRC);
        form.findViewById(R.id.buttonTransferInsurance).performClick();
        // The transfer confirmation appears later, so the test waits for it; unlike submit, no OK
        // is pressed.
        TestSupport.waitUntil(() -> app.getString(R.string.insurance_transfer_request_made).equals(dialogMessage()));

        Intent upload = shadowOf(app).getNextStartedService();
        // Transfer uploads use the same service and extra key as new requests, with the value
        // TRANSFER.
        assertEquals("TRANSFER", upload.getStringExtra("insurance transfer upload intent"));
        runService(upload);
        hub.pause().resume();
        View row = row(hub.get(), TransferInsuranceFragment.class, 0);
        assertEquals("Registration number: MH12EF5678", text(row, R.id.textViewRegistrationNumber));
        assertEquals("UPLOADED", text(row, R.id.textViewRCStatus));
        // Transfer rows hide the previous-insurance part.
        assertEquals(View.GONE, row.findViewById(R.id.llPreviousInsurance).getVisibility());
    }

    @Test
    public void j34UploadWaitsForTheNetworkAndRunsWhenItReturns() {
        ActivityController<InsuranceActivity> hub = openHub();
        NewInsuranceActivity form = newRequest(hub);
        fill(form, "");
        camera(form, R.id.buttonUploadRC);
        gallery(form, R.id.buttonUploadID1, "id1.jpg");
        gallery(form, R.id.buttonUploadID2, "id2.jpg");
        submit(form, R.string.new_insurance_request_made);

        // Offline, the service shows the not-connected toast and leaves the RC PENDING in the
        // store.
        setConnected(false);
        runService(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("PENDING", new InsuranceService(app).getAll().get(0).getRCUploadstatus());

        setConnected(true);
        // The app is told of the network through the system connectivity broadcast; idling the
        // main looper delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // nothing is uploaded from the main thread: the started service does it
        assertEquals("PENDING", new InsuranceService(app).getAll().get(0).getRCUploadstatus());
        // The broadcast's receiver starts InsuranceSync, which the test checks by class name
        // before running it.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(InsuranceSync.class.getName(), sync.getComponent().getClassName());
        runService(sync);
        hub.pause().resume();
        View row = row(hub.get(), NewInsuranceFragment.class, 0);
        assertEquals("UPLOADED", text(row, R.id.textViewRCStatus));
        assertEquals("UPLOADED", text(row, R.id.textViewPreviousInsuranceStatus));
        assertEquals("UPLOADED", text(row, R.id.textViewID2Status));
        // each of the three photos is sent once
        int sent = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            if ("new insurance broadcast".equals(broadcast.getAction()))
                sent++;
        assertEquals(3, sent);
    }

    @Test
    public void j35LoanThroughThePartnersPage() throws Exception {
        // The loans tile opens LoanActivity, which then starts the partner page for a result.
        LoanActivity loan = (LoanActivity) fromDashboard(R.id.ll_loans);
        Intent toPartner = shadowOf(loan).getNextStartedActivityForResult().intent;
        // The page data carries the redirect URL encoded as UTF-8 form data, so the test encodes
        // it the same way before the substring match.
        assertTrue(toPartner.getStringExtra("data_to_load")
                .contains("redirect_url=" + URLEncoder.encode(Constants.Url.getKisshtRedirectUrl(), "UTF-8")));
        KisshtLoanAppActivity partner = Robolectric.buildActivity(KisshtLoanAppActivity.class, toPartner).setup().get();
        WebView page = partner.findViewById(R.id.web_view);
        // A page load that finishes on the redirect URL makes the partner activity finish.
        shadowOf(page).getWebViewClient().onPageFinished(page, Constants.Url.getKisshtRedirectUrl());
        assertTrue(partner.isFinishing());

        // Robolectric does not pass results between activities, so the partner's result code and
        // data are handed to the loan activity by hand.
        shadowOf(loan).receiveResult(toPartner, shadowOf(partner).getResultCode(), shadowOf(partner).getResultIntent());
        assertEquals(app.getString(R.string.loan_application_submitted), dialogMessage());
        // Pressing OK on the submitted dialog closes the loan screen.
        ok();
        assertTrue(loan.isFinishing());
    }

    // ---- the rules they rest on

    @Test
    public void newRequestFormRefusesIncompleteRequests() {
        // Built directly, without the dashboard or the hub, so only the form's own checks run.
        NewInsuranceActivity form = Robolectric.buildActivity(NewInsuranceActivity.class).setup().get();
        TextView email = form.findViewById(R.id.editTextEmail);
        TextView mobile = form.findViewById(R.id.editTextMobileNumber);
        TextView regNo = form.findViewById(R.id.editTextRegistrationNumber);
        View submit = form.findViewById(R.id.buttonSubmit);

        // The checks run in a fixed order: email, mobile, documents, registration format, ID 1,
        // date of birth, estimate. The test fixes one field after each click to reach the next
        // check.
        submit.performClick();
        assertEquals(app.getString(R.string.enter_email), email.getError().toString());
        // 'dealer@' has nothing after the at sign and fails the email check.
        email.setText("dealer@");
        submit.performClick();
        assertEquals(app.getString(R.string.enter_valid_email), email.getError().toString());
        email.setText("buyer@example.com");
        submit.performClick();
        assertEquals(app.getString(R.string.enter_mobile_number), mobile.getError().toString());
        // Five digits fail the mobile check; the ten digits set next pass.
        mobile.setText("98765");
        submit.performClick();
        assertEquals(app.getString(R.string.please_enter_a_valid_mobile_number), mobile.getError().toString());
        mobile.setText("9876501234");
        submit.performClick();
        assertEquals(app.getString(R.string.select_rc_or_registration_number_and_id1), dialogMessage());
        cancelCamera(form, R.id.buttonUploadRC); // no photo taken is no RC
        submit.performClick();
        assertEquals(app.getString(R.string.select_rc_or_registration_number_and_id1), dialogMessage());
        // A number is format-checked only once RC-or-number is satisfied; 'KA-01' fails the
        // format.
        regNo.setText("KA-01");
        submit.performClick();
        assertEquals(app.getString(R.string.enter_valid_registration_number), regNo.getError().toString());
        regNo.setText("KA01AB1234");
        submit.performClick();
        // A valid number alone is not enough: ID 1 or an RC must also be chosen.
        assertEquals(app.getString(R.string.select_rc_or_id1), dialogMessage());
        gallery(form, R.id.buttonUploadID1, "id1.jpg");
        submit.performClick();
        assertEquals(app.getString(R.string.enter_dob), ((TextView) form.findViewById(R.id.textViewDateOfBirth)).getError().toString());
        // a comprehensive request needs an estimate first
        pickDate(form, R.id.textViewDateOfBirth, 1990, 0, 15);
        form.findViewById(R.id.radioButtonComprehensive).performClick();
        submit.performClick();
        // Without an estimate the submit is refused and focus moves to the bike field.
        assertTrue(form.findViewById(R.id.textViewSelectBike).hasFocus());

        // Idle first so any work posted by the clicks runs; after every refusal no service has
        // started and nothing is stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(new InsuranceService(app).getAll().isEmpty());
    }

    @Test
    public void transferFormNeedsAValidNumberAnRcAndTheNetwork() {
        NewInsuranceTransferActivity form = Robolectric.buildActivity(NewInsuranceTransferActivity.class).setup().get();
        TextView regNo = form.findViewById(R.id.editTextInsuranceRegistrationNumber);
        View transfer = form.findViewById(R.id.buttonTransferInsurance);

        // An empty number is reported first, then a bad format, then the missing RC.
        transfer.performClick();
        assertEquals(app.getString(R.string.enter_registration_number), regNo.getError().toString());
        // 'MH 12' fails the format check.
        regNo.setText("MH 12");
        transfer.performClick();
        assertEquals(app.getString(R.string.enter_valid_registration_number), regNo.getError().toString());
        regNo.setText("MH12EF5678");
        transfer.performClick();
        assertEquals(app.getString(R.string.select_rc), dialogMessage());
        cancelCamera(form, R.id.buttonUploadRC); // no photo taken is no RC
        transfer.performClick();
        assertEquals(app.getString(R.string.select_rc), dialogMessage());
        camera(form, R.id.buttonUploadRC);
        // With a valid number and an RC, only the network is missing; the refusal comes as a
        // toast.
        setConnected(false);
        transfer.performClick();
        assertEquals(app.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast());

        // As in the new-request rules, no service was started and the transfer store stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(new InsuranceTransferService(app).getAll().isEmpty());
    }

    @Test
    public void listsShowEachPhotoStatusAndMarkMissingFilesDeleted() {
        InsuranceService requests = new InsuranceService(app);
        // Seeds the stores through sync: request 1 has a PENDING RC whose file does not exist,
        // request 2 has only an UPLOADED ID 1.
        requests.sync(request(1, "GONE1234", InsuranceStatusDb.PENDING, "/no/such/rc.jpg", InsuranceStatusDb.NA, InsuranceStatusDb.NA));
        requests.sync(request(2, "DONE1234", InsuranceStatusDb.NA, null, InsuranceStatusDb.UPLOADED, InsuranceStatusDb.NA));
        InsuranceTransferService transfers = new InsuranceTransferService(app);
        // The transfer store gets its own PENDING RC with a missing file.
        transfers.sync(request(3, "MOVE1234", InsuranceStatusDb.PENDING, "/no/such/rc.jpg", InsuranceStatusDb.NA, InsuranceStatusDb.NA));
        ActivityController<InsuranceActivity> hub = openHub();

        // Request 2 is expected at row 0; request() stamps lastUpdated as the current time minus
        // the id, so for equal clock readings id 2 is 1 ms older than id 1.
        View done = row(hub.get(), NewInsuranceFragment.class, 0);
        assertEquals(View.GONE, done.findViewById(R.id.llRC).getVisibility());
        assertEquals("UPLOADED", text(done, R.id.textViewPreviousInsuranceStatus));
        // An NA ID 2 hides its part of the row, and a row with nothing pending hides Retry.
        assertEquals(View.GONE, done.findViewById(R.id.llID2).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.textViewRetry).getVisibility());
        View pending = row(hub.get(), NewInsuranceFragment.class, 1);
        assertEquals("PENDING", text(pending, R.id.textViewRCStatus));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.textViewRetry).getVisibility());
        assertEquals(View.VISIBLE, row(hub.get(), TransferInsuranceFragment.class, 0).findViewById(R.id.textViewRetry).getVisibility());

        // the network returns: pending photos whose files are gone are marked deleted
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        runService(shadowOf(app).getNextStartedService());
        hub.pause().resume();
        pending = row(hub.get(), NewInsuranceFragment.class, 1);
        assertEquals("File Deleted", text(pending, R.id.textViewRCStatus));
        assertEquals(View.GONE, pending.findViewById(R.id.textViewRetry).getVisibility());
        assertEquals("File Deleted", text(row(hub.get(), TransferInsuranceFragment.class, 0), R.id.textViewRCStatus));
    }

    @Test
    public void chosenIdPhotosSurviveRotation() {
        ActivityController<NewInsuranceActivity> controller = Robolectric.buildActivity(NewInsuranceActivity.class).setup();
        gallery(controller.get(), R.id.buttonUploadID1, "id1.jpg");
        gallery(controller.get(), R.id.buttonUploadID2, "id2.jpg");
        // recreate rebuilds the activity as a configuration change does, so the chosen ID photos
        // must come back from saved state.
        controller.recreate();
        NewInsuranceActivity form = controller.get();
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageViewID1).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageViewID2).getVisibility());

        fill(form, "KA05GH1111");
        submit(form, R.string.new_insurance_request_made);
        // The stored request keeps both gallery paths, ending in the file names written to the
        // cache directory.
        Insurance stored = new InsuranceService(app).getAll().get(0);
        assertTrue(stored.getId1Path().endsWith("id1.jpg"));
        assertTrue(stored.getId2Path().endsWith("id2.jpg"));
    }

    @Test
    public void loanCancelledOnThePageOrLeftByBack() {
        ActivityController<LoanActivity> controller = Robolectric.buildActivity(LoanActivity.class).setup();
        Intent toPartner = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        KisshtLoanAppActivity partner = Robolectric.buildActivity(KisshtLoanAppActivity.class, toPartner).setup().get();
        WebView page = partner.findViewById(R.id.web_view);
        // An ordinary page inside the flow leaves the partner screen open; only the cancel URL or
        // the redirect URL finishes it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://kissht.com/apply/step2");
        assertFalse(partner.isFinishing());
        shadowOf(page).getWebViewClient().onPageFinished(page, Constants.Url.getKisshtCancelUrl());
        assertTrue(partner.isFinishing());
        // The cancel result is delivered by hand as in j35 and brings the cancelled dialog.
        shadowOf(controller.get()).receiveResult(toPartner, shadowOf(partner).getResultCode(), shadowOf(partner).getResultIntent());
        assertEquals(app.getString(R.string.loan_application_cancelled), dialogMessage());

        // Back on the partner page is modelled as RESULT_CANCELED with no data, after which the
        // loan screen finishes.
        LoanActivity again = Robolectric.buildActivity(LoanActivity.class).setup().get();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
    }

    // ---- steps


    private Activity fromDashboard(int tile) {
        // Builds a new dashboard, clicks the given tile and builds whatever activity that click
        // started.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(tile).performClick();
        return next(dashboard, null);
    }

    private ActivityController<InsuranceActivity> openHub() {
        // The hub is built from the intent the dashboard really started, so any extras reach it;
        // the controller is returned so tests can pause, resume and destroy it.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.ll_insurance).performClick();
        ActivityController<InsuranceActivity> hub = Robolectric.buildActivity(InsuranceActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        settle();
        return hub;
    }

    private NewInsuranceActivity newRequest(ActivityController<InsuranceActivity> hub) {
        // The new-request tab's fab opens the new-insurance form.
        return (NewInsuranceActivity) next(hub.get(), fab(hub.get(), NewInsuranceFragment.class));
    }

    /** Clicks the view (if any) and starts the activity that the click started, as Android would. */
    @SuppressWarnings("unchecked")
    private Activity next(Activity from, View click) {
        // A null click takes an activity that was already started, as LoanActivity's partner page
        // is by the tile click itself.
        if (click != null)
            click.performClick();
        // If nothing was started this intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The target class is loaded from the intent's component name, so one helper builds
            // any screen; that unchecked cast is why the warning is suppressed.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private View fab(InsuranceActivity hub, Class<? extends Fragment> tab) {
        // Each tab's fragment layout holds its own fab under the same id.
        return fragmentView(hub, tab).findViewById(R.id.fab);
    }

    private View fragmentView(InsuranceActivity hub, Class<? extends Fragment> tab) {
        // Returns the view of the first fragment of the given type that the support manager holds;
        // it fails if that tab's fragment was never created.
        for (Fragment f : hub.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f))
                return f.getView();
        throw new AssertionError("no " + tab.getSimpleName());
    }

    private View row(InsuranceActivity hub, Class<? extends Fragment> tab, int position) {
        // Settles first so a list refreshed on resume is laid out before its holder is looked up.
        settle();
        // The new and transfer tabs share this list id, so one helper reads both.
        RecyclerView list = fragmentView(hub, tab).findViewById(R.id.recyclerViewInsuranceTransferRequests);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A row that is not laid out has no holder, so looking up a missing position fails with a
        // null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String tabTitle(InsuranceActivity hub, int i) {
        // Tab text comes from the TabLayout tied to the hub's pager.
        return ((TabLayout) hub.findViewById(R.id.tabLayoutInsurance)).getTabAt(i).getText().toString();
    }

    private void fill(NewInsuranceActivity form, String regNo) {
        ((TextView) form.findViewById(R.id.editTextMobileNumber)).setText("9876501234");
        ((TextView) form.findViewById(R.id.editTextEmail)).setText("buyer@example.com");
        ((TextView) form.findViewById(R.id.editTextRegistrationNumber)).setText(regNo);
        pickDate(form, R.id.textViewDateOfBirth, 1990, 0, 15);
    }

    private void pickDate(Activity form, int field, int year, int month, int day) {
        // The field's click opens a DatePickerDialog, which is updated and confirmed as the user
        // would; month is zero-based.
        form.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the work posted by the date callback updates the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submit(NewInsuranceActivity form, int madeMessage) {
        // Clicks submit, waits for a showing dialog with the given message and presses OK.
        form.findViewById(R.id.buttonSubmit).performClick();
        TestSupport.waitUntil(() -> app.getString(madeMessage).equals(dialogMessage()));
        ok();
    }

    /** Takes the photo with the device's camera app: it writes the picture where it was asked to. */
    private void camera(Activity form, int button) {
        // Item 0 of the source chooser is the camera.
        chooseSource(form, button, 0);
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A JPEG is written to the path the app named in EXTRA_OUTPUT, then RESULT_OK comes back
        // with no data, as camera apps answer when given an output file.
        writeJpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Opens the camera and comes back without taking a photo. */
    private static void cancelCamera(Activity form, int button) {
        chooseSource(form, button, 0);
        // RESULT_CANCELED with no file written, which the rules tests treat as no RC.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    /** Picks a photo from the gallery. */
    private void gallery(Activity form, int button, String name) {
        // Item 1 of the source chooser is the gallery.
        chooseSource(form, button, 1);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picked file is written to the app's cache directory and comes back as a file URI in
        // the result's data.
        File photo = new File(app.getCacheDir(), name);
        writeJpeg(photo);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static void chooseSource(Activity form, int button, int item) {
        // The upload button shows a list dialog of sources; the item index is passed as both the
        // position and the id.
        form.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private static void writeJpeg(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap compressed as JPEG at quality 90 gives a small photo file; any
            // failure to write it fails the test.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the started service as Android would: created, handed the intent, then stopped. */
    private static void runService(Intent intent) {
        // Always builds InsuranceSync, whatever component the intent names; handleIntent runs the
        // work on the test thread before destroy.
        Robolectric.buildIntentService(InsuranceSync.class, intent).create().handleIntent().destroy();
        // Idle so broadcasts and toasts the service posted reach the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected sets an active Wi-Fi network; offline sets none.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Builds a stored row: the ID 1 path is set only when its status is not NA, and lastUpdated is
     * the current time minus the id in milliseconds.
     */
    private static Insurance request(long id, String regNo, InsuranceStatusDb rc, String rcPath, InsuranceStatusDb id1, InsuranceStatusDb id2) {
        Insurance insurance = new Insurance();
        insurance.setId(id);
        insurance.setRegNo(regNo);
        insurance.setRCUploadstatus(rc.toString());
        insurance.setPhotoRCPath(rcPath);
        insurance.setId1Status(id1.toString());
        insurance.setId1Path(id1 == InsuranceStatusDb.NA ? null : "/photos/id1.jpg");
        insurance.setId2Status(id2.toString());
        insurance.setLastUpdated(System.currentTimeMillis() - id);
        return insurance;
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null when no dialog was shown, the latest is dismissed, or it has no standard
        // message view, so waitUntil keeps polling.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String text(View root, int id) {
        // Reads a TextView's current text under the given root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void settle() {
        // Runs main-looper tasks due within the next 100 ms of looper time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
