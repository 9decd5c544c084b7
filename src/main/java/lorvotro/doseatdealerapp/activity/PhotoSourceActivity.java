/*
 * Lets the user choose where one angle's photo comes from; the angle's name and id arrive in the
 * intent. The gallery path copies the picked image into the unconfirmed folder and hands its path
 * to PreviewConfirmActivity. The camera path forwards the angle to CameraActivity. The choice is
 * kept as the camera capture mode in the shared context. A stored false makes onCreate open the
 * gallery picker by itself, so continuing to the next angle from the preview skips this choice.
 */
package lorvotro.doseatdealerapp.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import lorvotro.doseatdealerapp.R;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class PhotoSourceActivity extends LorvotroBaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the gallery pick.
     */
    final int PICK_IMAGE_REQUEST = 1;

    Long photoAngleId;
    String photoAngle, regNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, PhotoSourceActivity.class, getIntent()));
        setContentView(R.layout.activity_photo_source);

        Intent intent = getIntent();
        photoAngle = intent.getStringExtra("photoAngle");
        photoAngleId = intent.getLongExtra("photoAngleId", 0);
        regNum = paramContext.getRegNum();

        intent.removeExtra("photoAngle");
        intent.removeExtra("photoAngleId");

        // A missing name, or an id of 0 (the default given to getLongExtra), means no angle was
        // handed over, and the screen closes at once.
        boolean isGalleryActivityCanceled = (photoAngle == null || photoAngleId == 0);
        Boolean isCameraMode = paramContext.isCameraCaptureMode();

        if (isGalleryActivityCanceled) {
            finish();
        } else if (isCameraMode != null && !isCameraMode){
            Button button = findViewById(R.id.select_from_gallery);
            // Clicks the gallery button in code so the picker opens without the user choosing
            // again; a null or true mode leaves both buttons on screen.
            button.performClick();
        }
    }

    public void selectFromGallery(View v) {
        paramContext.setCameraCaptureMode(false);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    public void captureFromCamera(View v) {
        paramContext.setCameraCaptureMode(true);
        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
        intent.putExtra("photoAngle", photoAngle);
        intent.putExtra("photoAngleId", photoAngleId);
        startActivity(intent);
        // The chooser finishes so it is not left beneath the camera screen.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Anything other than a successful gallery pick that carries a URI is ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri imgUri = data.getData();

            ContentResolver cr = getApplicationContext().getContentResolver();
            String mimeType = cr.getType(imgUri);
            String ext;

            // The extension comes from the MIME type when the resolver knows it, otherwise from
            // the text after the last dot of the URI path. "/x/IMG_1.PNG" gives "png". A path with
            // no dot gives the whole path lowercased, since lastIndexOf returns -1 and the
            // substring starts at 0.
            if (mimeType != null) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                ext = mimeTypeMap.getExtensionFromMimeType(mimeType);
            } else {
                String filePath = imgUri.getPath();
                int lastDotId = filePath.lastIndexOf('.') + 1;
                ext = filePath.substring(lastDotId).toLowerCase();
            }

            // Without storage permission the request is made and this pick goes no further.
            if (!checkPermissionForExternalStorage()) {
                requestPermissionForExternalStorage();
            } else {
                File imageCopy = copyImage(imgUri, ext);
                if (imageCopy == null) {
                    // The pick is not taken, and this screen stays open for another pick.
                    showApiCallErrorAlert(getString(R.string.unexpected_error_occured_while_performing_operation));
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), PreviewConfirmActivity.class);
                intent.putExtra("photoAngle", toLocaleStr(photoAngle));
                intent.putExtra("photoAngleId", photoAngleId);
                intent.putExtra("imgFilePath", imageCopy.getAbsolutePath());
                startActivity(intent);
                // Finishing here means leaving the preview does not return to this chooser.
                finish();
            }
        }
    }

    /**
     * Copies the picked image into the unconfirmed folder as BC_<timestamp>.jpg, with the
     * timestamp to the second. On any error the trace is printed, the partial copy is deleted and
     * null is returned.
     */
    public File copyImage(Uri imgUri, String ext) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File imagesFolder = ImageUtil.getUnconfirmedImagesDir();
        File imageCopy;
        imageCopy = new File(imagesFolder, "BC_" + timeStamp + ".jpg");
        // Data moves in 1 KB chunks. The loop ends when read returns -1, and only the bytes
        // actually read are written, so a final read of 300 bytes writes 300, not 1024.
        byte[] imageData = new byte[1024];

        try {
            InputStream in = getContentResolver().openInputStream(imgUri);
            OutputStream out = new FileOutputStream(imageCopy);

            int bytesRead = 0;
            while ((bytesRead = in.read(imageData)) > 0) {
                out.write(Arrays.copyOfRange(imageData, 0, Math.max(0, bytesRead)));
            }
            in.close();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            imageCopy.delete();
            return null;
        }

        return imageCopy;
    }
}
