package lorvotro.doseatdealerapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import lorvotro.util.AppExceptionHandler;
import lorvotro.util.ImageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes the photo of one angle, which arrives through intent extras, with the device's camera app.
 * The photo is written to the unconfirmed folder and handed to PreviewConfirmActivity as the
 * gallery path of PhotoSourceActivity hands a picked image.
 */
public class CameraActivity extends LorvotroBaseActivity {

    final int CAPTURE_IMAGE_REQUEST = 1;

    Long photoAngleId;
    String photoAngle;
    File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A reload on restart would open the camera again instead of taking its result.
        reloadOnRestart = false;
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, CameraActivity.class, getIntent()));

        Intent intent = getIntent();
        photoAngle = intent.getStringExtra("photoAngle");
        photoAngleId = intent.getLongExtra("photoAngleId", 0);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageFile = new File(ImageUtil.getUnconfirmedImagesDir(), "BC_" + timeStamp + ".jpg");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        startActivityForResult(cameraIntent, CAPTURE_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture returns to the screen before the source chooser.
        if (requestCode == CAPTURE_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getApplicationContext(), PreviewConfirmActivity.class);
            intent.putExtra("photoAngle", toLocaleStr(photoAngle));
            intent.putExtra("photoAngleId", photoAngleId);
            intent.putExtra("imgFilePath", imageFile.getAbsolutePath());
            startActivity(intent);
        }

        finish();
    }
}
