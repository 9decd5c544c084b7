/*
 * Uploads the photos attached to local insurance records (the RC booklet and, for new insurance
 * only, ID1 and ID2) to the server as multipart POSTs, then records each result in the local
 * tables. onHandleIntent takes one of two paths. With a nonzero "id" extra it uploads that one
 * record, using the "insurance transfer upload intent" extra to pick the transfer or new-insurance
 * table. With no id it runs uploadAllPendingFiles, which sweeps both tables. uploadFiles checks
 * which photos are PENDING, sends each through uploadFile, marks successes UPLOADED, sends a
 * broadcast and posts a summary notification. The context and both service fields are set at the
 * start of onHandleIntent and are read by the helpers afterwards, so no helper may run before
 * that.
 */
package lorvotro.background;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import lorvotro.db.Insurance;
import lorvotro.doseatdealerapp.R;
import lorvotro.enums.InsuranceStatusDb;
import lorvotro.service.InsuranceService;
import lorvotro.service.InsuranceTransferService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.Constants;
import lorvotro.util.IoUtil;
import lorvotro.util.NetworkState;
import lorvotro.util.NotificationUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * IntentService queues incoming intents and handles them one at a time on a single worker thread,
 * so uploads started by separate startService calls never overlap.
 */
public class InsuranceSync extends IntentService {

    /**
     * Set from getApplicationContext on each intent; the Runnable posted by showToast reads it
     * later on the main thread.
     */
    Context context;
    InsuranceService insuranceService;
    InsuranceTransferService insuranceTransferService;
    /**
     * Used as the log tag for the console lines written in uploadFile.
     */
    private final String TAG = "Insurance transfer service";

    public InsuranceSync() {
        // The name passed to IntentService is used to name its worker thread.
        super("InsuranceSync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Zero means no specific record, so both a missing extra and an explicit 0 lead to the
        // bulk pass.
        long id = 0;
        context = getApplicationContext();

        // Both services are built anew for every intent from the application context.
        insuranceTransferService = new InsuranceTransferService(context);
        insuranceService = new InsuranceService(context);

        if (intent.hasExtra("id"))
            id = intent.getLongExtra("id", 0);

        if (id != 0) { //upload this file only
            if (NetworkState.isConnected(context)) {
                // The value "TRANSFER" reads the record from the transfer table and requests the
                // transfer upload URL; any other value treats the id as a new-insurance row.
                if (intent.getStringExtra("insurance transfer upload intent").equals("TRANSFER")) {
                    Insurance insurance = insuranceTransferService.get(id);
                    uploadFiles(insurance, true);
                } else {
                    Insurance insurance = insuranceService.get(id);
                    uploadFiles(insurance, false);
                }
            } else {
                // onHandleIntent runs on the worker thread, so the message goes through showToast,
                // which posts it to the main thread.
                showToast(getString(R.string.internet_not_connected), false);
                // Puts the state back to PENDING because the bulk pass only picks up PENDING rows.
                // Only a transfer's id names a row of the transfer table.
                if (intent.getStringExtra("insurance transfer upload intent").equals("TRANSFER"))
                    insuranceTransferService.setPreviousInsuranceState(id, InsuranceStatusDb.PENDING);

                // Once connectivity returns, this retries every pending record, not only this id.
                // onReceive runs on the main thread, so the uploads go to this service's worker.
                BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (NetworkState.isConnected(context))
                            context.startService(new Intent(context, InsuranceSync.class));
                    }
                };

                // The receiver is registered on this service's context and fires on every
                // connectivity change; it starts this service with no extras, which sends the
                // intent down the bulk path.
                registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            }

        } else  //upload all pending files
        {
            // With no network the bulk path does nothing and registers no receiver.
            if (NetworkState.isConnected(context))
                uploadAllPendingFiles();
        }
    }

    /**
     * Builds the Toast inside a Runnable posted to the main looper, so callers on the worker
     * thread can use it.
     */
    private void showToast(final String message, final boolean isLong) {
        if (Looper.getMainLooper() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            InsuranceSync.this.context,
                            message,
                            isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Tries each photo on its own: an exception from uploadFile is caught and printed, the photo's
     * flag stays false and the next photo is still attempted. Example: RC returns true, ID1 throws
     * and ID2 returns false. RC is marked UPLOADED, while ID1 and ID2 stay PENDING for a later
     * bulk pass, and the notification lists only the RC file name.
     */
    private void uploadFiles(Insurance insurance, boolean isTransfer) {
        // The flags start false, so a photo that is not PENDING or fails stays out of the final
        // notification.
        boolean isRCSuccessful = false, isID1Successful = false, isID2Successful = false;
        // isTransfer: true for insurance transfer, false for new insurance
        if (insurance.getRCUploadstatus().equals(InsuranceStatusDb.PENDING.toString())) {
            try {
                // The result is true only when the server answers 200 with the body "true"; any
                // other status throws, which the catch below absorbs.
                isRCSuccessful = uploadFile(insurance.getId(),
                        Constants.Url.getUploadInsurancePhotoUrl(insurance.getId(),
                                "RC", isTransfer),
                        new File(insurance.getPhotoRCPath()),
                        AuthTokenSingleton.getInstance().getToken());
                if (isRCSuccessful) {
                    if (isTransfer) {
                        // Transfer and new-insurance records keep their RC status in separate
                        // tables, so the setter must match the service the record was read from.
                        insuranceTransferService.setRCUploadState(insurance.getId(),
                                InsuranceStatusDb.UPLOADED);
                        // A broadcast goes out after each photo that succeeds, so one record can
                        // trigger up to three.
                        sendSuccessfulBroadcast(true); //broadcast for insurance transfer
                    } else {
                        insuranceService.setRCUploadStatus(insurance.getId(),
                                InsuranceStatusDb.UPLOADED);
                        sendSuccessfulBroadcast(false); //Uploading a new insurance regularly
                    }
                } else
                    showToast(getString(R.string.upload_complete), false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //as we never upload ID1 and ID2 in case of Insurance transfer, we are only checking
        //for the insurance uploads
        if (!isTransfer) {
            // ID1 follows the same steps as RC, but always against the new-insurance table and its
            // URL variant.
            if (insurance.getId1Status().equals(InsuranceStatusDb.PENDING.toString())) {
                try {
                    isID1Successful = uploadFile(insurance.getId(),
                            Constants.Url.getUploadInsurancePhotoUrl(insurance.getId(),
                                    "ID1", isTransfer),
                            new File(insurance.getId1Path()),
                            AuthTokenSingleton.getInstance().getToken());
                    if (isID1Successful) {
                        insuranceService.setID1Status(insurance.getId(), InsuranceStatusDb.UPLOADED);
                        sendSuccessfulBroadcast(false); //Uploading a new insurance regularly
                    } else
                        showToast(getString(R.string.upload_complete), false);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // ID2 is handled exactly like ID1 and is independent of whether ID1 succeeded.
            if (insurance.getId2Status().equals(InsuranceStatusDb.PENDING.toString())) {
                try {
                    isID2Successful = uploadFile(insurance.getId(),
                            Constants.Url.getUploadInsurancePhotoUrl(insurance.getId(),
                                    "ID2", isTransfer),
                            new File(insurance.getId2Path()),
                            AuthTokenSingleton.getInstance().getToken());
                    if (isID2Successful) {
                        insuranceService.setID2Status(insurance.getId(), InsuranceStatusDb.UPLOADED);
                        sendSuccessfulBroadcast(false); //Uploading a new insurance regularly
                    } else
                        showToast(getString(R.string.upload_complete), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // A transfer only ever uploads RC, so its notification appears only when RC succeeded and
        // names just that file.
        if (isTransfer) {
            if (isRCSuccessful) {
                NotificationUtil.setInboxStyleNotification(
                        insurance.getId(),
                        getString(R.string.upload_complete) + " for Reg. number: " + insurance.getRegNo(),
                        new String[]
                                {"Uploading RC booklet complete",
                                        new File(insurance.getPhotoRCPath()).getName()
                                },
                        1,
                        context,
                        -1,
                        null);
                Toast.makeText(context,
                        R.string.upload_complete,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (isRCSuccessful || isID1Successful || isID2Successful) {
            NotificationUtil.setInboxStyleNotification(
                    insurance.getId(),
                    getString(R.string.upload_complete) + " for Reg. number: " + insurance.getRegNo(),
                    new String[]
                            {
                                    isRCSuccessful ? new File(insurance.getPhotoRCPath()).getName() : null,
                                    isID1Successful ? new File(insurance.getId1Path()).getName() : null,
                                    isID2Successful ? new File(insurance.getId2Path()).getName() : null,
                            },
                    2,
                    context,
                    -1,
                    null);
            Toast.makeText(context,
                    R.string.upload_complete,
                    Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Scans transfer records first (RC only), then new-insurance records (RC, ID1, ID2). A PENDING
     * photo whose file is gone is set to FILE_DELETED, so later passes, which only pick up
     * PENDING, skip it.
     */
    private void uploadAllPendingFiles() {
        ArrayList<Insurance> insurances = insuranceTransferService.getAll();
        for (int i = 0; i < insurances.size(); i++) {
            if (insurances.get(i).getRCUploadstatus().equals
                    (InsuranceStatusDb.PENDING.toString()))
                if (new File(insurances.get(i).getPhotoRCPath()).exists())
                    uploadFiles(insurances.get(i), true);
                else
                    insuranceTransferService.setRCUploadState
                            (insurances.get(i).getId(),
                                    InsuranceStatusDb.FILE_DELETED);
        }

        insurances.clear();
        insurances = insuranceService.getAll();
        for (int i = 0; i < insurances.size(); i++) {
            Insurance insurance = insurances.get(i);
            // uploadFiles sends every pending photo of the record, so it runs once per record,
            // after the missing files are marked.
            boolean isPending = false;
            if (insurance.getRCUploadstatus().equals(InsuranceStatusDb.PENDING.toString())) {
                if (new File(insurance.getPhotoRCPath()).exists())
                    isPending = true;
                else
                    insuranceService.setRCUploadStatus(insurance.getId(),
                            InsuranceStatusDb.FILE_DELETED);
            }
            if (insurance.getId1Status().equals(InsuranceStatusDb.PENDING.toString())) {
                if (new File(insurance.getId1Path()).exists())
                    isPending = true;
                else
                    insuranceService.setID1Status(insurance.getId(),
                            InsuranceStatusDb.FILE_DELETED);
            }
            if (insurance.getId2Status().equals(InsuranceStatusDb.PENDING.toString())) {
                if (new File(insurance.getId2Path()).exists())
                    isPending = true;
                else
                    insuranceService.setID2Status(insurance.getId(),
                            InsuranceStatusDb.FILE_DELETED);
            }
            if (isPending)
                uploadFiles(insuranceService.get(insurance.getId()), false);
        }
    }

    /**
     * Sends a transfer action or a new-insurance action, depending on which table the uploaded
     * photo belongs to.
     */
    private void sendSuccessfulBroadcast(boolean isTransfer) {
        Intent broadcastIntent = new Intent();
        if (isTransfer) // isTransfer as true, broadcast for insurance transfer
            broadcastIntent.setAction("transfer insurance broadcast");
        else            // isTransfer as false, broadcast for new Insurance
            broadcastIntent.setAction("new insurance broadcast");

        // An intent's categories must all appear in a receiver's filter, so only receivers whose
        // filter includes CATEGORY_DEFAULT get this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Logs the URL and file path, shows an uploading notification, then POSTs a multipart body
     * whose single "file" part holds the photo. Returns Boolean.parseBoolean of the response body,
     * so "true" in any letter case gives true and any other text, such as "ok", gives false. A
     * status other than 200 throws an Exception carrying the error stream's text.
     */
    private boolean uploadFile(long id, String url, File photoFile, String authToken) throws Exception {

        NotificationUtil.printConsoleLog(TAG, "Upload file URL", url);
        NotificationUtil.printConsoleLog(TAG, "Upload file location", photoFile.getAbsolutePath());

        URL uploadUrl = new URL(url);

        // The progress notification is keyed by the record id and appears before any network work
        // starts.
        NotificationUtil.setNotification(
                id,
                getString(R.string.uploading),
                photoFile.getName(),
                false,
                0,
                context,
                -1,
                null);

        HttpURLConnection conn = (HttpURLConnection) uploadUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");

        MultipartEntity entity =
                new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("file", new FileBody(photoFile));

        // Length and content type come from the entity itself, so the header's multipart boundary
        // matches the body written below.
        conn.addRequestProperty(
                "Content-length", "" + entity.getContentLength());
        conn.addRequestProperty(
                entity.getContentType().getName(),
                entity.getContentType().getValue());
        // The token comes from the caller, which reads it from AuthTokenSingleton at each upload.
        conn.addRequestProperty("x-auth-token", authToken);

        OutputStream os = conn.getOutputStream();
        entity.writeTo(os);
        // The body is written and the stream closed before the response code is read.
        os.close();

        conn.connect();

        // Only exactly 200 counts; other 2xx codes also throw.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String error = IoUtil.readError(conn.getErrorStream());
            throw new Exception(error);
        }
        String uploadStatus = IoUtil.readStream(conn.getInputStream());
        NotificationUtil.printConsoleLog(TAG, "upload file uploadStatus", uploadStatus);

        return Boolean.parseBoolean(uploadStatus);
    }
}
