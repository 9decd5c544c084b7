/*
 * Shows the image at the unconfirmed path from the intent so the user can accept or reject it for
 * one angle. Rejecting deletes the file and reopens the same source for the same angle: camera or
 * gallery, according to the stored capture mode. Accepting runs savePhoto, which moves the file to
 * the images folder, writes its thumbnail and records the path. It then continues with the angle
 * getNextPhotoAngle returns, or goes back to the PhotoAngleActivity grid.
 */
package lorvotro.doseatdealerapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lorvotro.db.PhotoAngle;
import lorvotro.doseatdealerapp.R;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.singleton.ParamContextSingleton;
import lorvotro.singleton.PhotoAngleSingleton;
import lorvotro.util.AppExceptionHandler;
import lorvotro.util.ImageUtil;

import java.io.File;

public class PreviewConfirmActivity extends LorvotroBaseActivity {

    ParamContextSingleton paramContext;
    PhotoAngleSingleton paSingleton;
    BikePhotoService bpService;
    AuctionService auctionService;

    ImageView imgView;
    String regNum, imgFilePath, photoAngle;
    long auctionId, photoAngleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showDefaultTtile = false;
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(this, PreviewConfirmActivity.class, getIntent()));
        setContentView(R.layout.activity_preview_confirm);

        imgView = findViewById(R.id.img_preview);
        // Fixed 1024 by 768 pixel preview box, the same size used below to choose the decode
        // scale.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(1024, 768);
        imgView.setLayoutParams(llp);

        paramContext = ParamContextSingleton.getInstance();
        paSingleton = PhotoAngleSingleton.getInstance(this);
        bpService = new BikePhotoService(this);
        auctionService = new AuctionService(this);

        Intent intent = getIntent();
        photoAngle = intent.getStringExtra("photoAngle");
        photoAngleId = intent.getLongExtra("photoAngleId", 0);
        auctionId = paramContext.getAuctionId();
        regNum = paramContext.getRegNum();
        String title = regNum + " - " + toLocaleStr(photoAngle);
        setTitle(title);

        imgFilePath = intent.getStringExtra("imgFilePath");
        // Decoded at a power-of-two fraction of its size that still covers the 1024 by 768 preview.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFilePath, options);
        // For a 4032 by 3024 photo both ratios are 3, highestOneBit gives 2, and the bitmap
        // decodes at 2016 by 1512. For an image smaller than the box the ratio is 0, and Math.max
        // keeps the scale at 1.
        options.inSampleSize = Math.max(1, Integer.highestOneBit(Math.min(options.outWidth / 1024, options.outHeight / 768)));
        options.inJustDecodeBounds = false;
        Bitmap originalBitmap = BitmapFactory.decodeFile(imgFilePath, options);
        imgView.setImageBitmap(originalBitmap);
    }

    public void previewCanceled(View v) {
        File unconfirmedFile = new File(imgFilePath);
        unconfirmedFile.delete();
        // The rejected image's angle is offered again through the same source.
        selectPhotoSource(photoAngleId, photoAngle);
    }

    public void previewConfirmedAndNext(View v) {
        savePhoto();

        // After saving, this asks getNextPhotoAngle for the angle that follows. If one is
        // returned, it opens through the same source; null sends the user back to the grid.
        PhotoAngle pa = paSingleton.getNextPhotoAngle(auctionId, photoAngleId);
        if (pa != null) {
            selectPhotoSource(pa.getId(), pa.getName());
        } else {
            startPhotongleActivity();
        }
    }

    public void previewConfirmedAndFinish(View v) {
        savePhoto();
        startPhotongleActivity();
    }

    /**
     * The file keeps its name while moving into the images folder. The thumbnail is made from the
     * moved path, and then the database, the auction's last-updated mark and the singleton's
     * cached path are updated. Any exception is printed and swallowed, so callers navigate on
     * whether or not the save completed.
     */
    private void savePhoto() {
        try {
            File unconfirmedFile = new File(imgFilePath);
            File confirmedFile = new File(ImageUtil.getImagesDir(), unconfirmedFile.getName());
            unconfirmedFile.renameTo(confirmedFile);

            String photoPath = confirmedFile.getAbsolutePath();
            ImageUtil.saveThumbnail(photoPath, Bitmap.CompressFormat.JPEG, 150);
            bpService.update(auctionId, photoAngleId, photoPath);
            auctionService.updateLastUpdated(auctionId);
            paSingleton.setPhotoPath(photoAngleId, photoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The capture mode from the shared context picks the camera when true and the gallery screen
     * otherwise.
     */
    private void selectPhotoSource(long photoAngleId, String photoAngle) {
        if (paramContext.isCameraCaptureMode()) {
            startCameraActivity(photoAngleId, photoAngle);
        } else {
            startGalleryActivity(photoAngleId, photoAngle);
        }
    }

    private void startGalleryActivity(long photoAngleId, String photoAngle) {
        Intent intent = new Intent(getApplicationContext(), PhotoSourceActivity.class);
        intent.putExtra("photoAngleId", photoAngleId);
        intent.putExtra("photoAngle", photoAngle);
        startActivity(intent);
        finish();
    }

    private void startCameraActivity(long photoAngleId, String photoAngle) {
        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
        intent.putExtra("photoAngleId", photoAngleId);
        intent.putExtra("photoAngle", photoAngle);
        startActivity(intent);
        finish();
    }

    private void startPhotongleActivity() {
        Intent intent = new Intent(getApplicationContext(), PhotoAngleActivity.class);
        startActivity(intent);
        finish();
    }
}
