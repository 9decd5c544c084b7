/*
 * Shows an auction image in an ImageView, using a local copy in the bid-now images folder when one
 * exists. Otherwise it shows a downloading placeholder and starts this download task. Work begins
 * in the constructor. Subclasses say through isDownloading whether a download is already running,
 * and imageLoded is called once the downloaded file is shown.
 */
package lorvotro.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import lorvotro.apiclient.DownloadImageTask;
import lorvotro.doseatdealerapp.R;

import java.io.File;

public abstract class LoadImageUrlTask extends DownloadImageTask {
    ImageView imageView;
    long auctionId;

    public LoadImageUrlTask(ImageView imageView, String imgUrl, long auctionId) {
        super(imgUrl, null);
        this.imageView = imageView;
        this.imgUrl = imgUrl;
        this.auctionId = auctionId;
        // isDownloading is called from here, before a subclass's own field initializers have run,
        // so it must not depend on them. A null imgUrl counts as existing, so nothing is
        // downloaded.
        boolean isLocalFileExists = loadImgUrl();
        if (!isLocalFileExists && !isDownloading()) {
            this.execute();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            Bitmap bitmap = ImageUtil.getBitmap(imgFilePath);
            imageView.setImageBitmap(bitmap);
            imageLoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean loadImgUrl() {
        boolean isLocalFileExists = true;
        if (imgUrl != null) {
            imgFilePath = ImageUtil.getBidNowImagesDir() + "/" + ImageUtil.getImgFilePath(auctionId, imgUrl);
            if (new File(imgFilePath).exists()) {
                Bitmap bitmap = ImageUtil.getBitmap(imgFilePath);
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.downloading);
                isLocalFileExists = false;
            }
        }
        return isLocalFileExists;
    }

    protected abstract boolean isDownloading();

    protected abstract void imageLoded();
}
