/*
 * Builds remote image addresses for two fixed sizes, and loads, scales, rotates and saves bitmaps
 * on device storage under one image folder with a subfolder per purpose. saveThumbnail writes a
 * square thumbnail next to its photo with an "_tn" suffix, and getThumbnailBitmap later reads that
 * file back or falls back to a bundled drawable. getImgFilePath turns a resized image address into
 * a local cache file name. File-not-found and write failures are printed and swallowed, so callers
 * get a null bitmap or an unchanged file instead of an exception.
 */
package lorvotro.util;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    public static String getThumbnailImgUrl(String relativeUrl) {
        String imgSize = "340x170";
        return getImgUrl(imgSize, relativeUrl);
    }

    public static String getLargeImgUrl(String relativeUrl) {
        String imgSize = "850x425";
        return getImgUrl(imgSize, relativeUrl);
    }

    public static String getImgUrl(String imgSize, String relativeUrl) {
        String imgUrl = null;
        if(relativeUrl != null) {
            // Strips every backslash from the relative path, so "cars\/a.jpg" with size "340x170"
            // gives the CDN base followed by "340x170/cars/a.jpg". A null relative path returns
            // null.
            imgUrl = "http://cdn0.auctions.example/resized/" + imgSize + "/" + relativeUrl.replaceAll("\\\\", "");
        }
        return imgUrl;
    }

    /**
     * Writes the thumbnail beside the photo, so /x/car.jpg gets /x/car_tn.jpg, and any existing
     * thumbnail file is overwritten.
     */
    public static void saveThumbnail(String photoPath, Bitmap.CompressFormat compressFormat, int thumbnailSize) {
        Bitmap thumbnailBitmap = getThumbnail(photoPath, thumbnailSize);
        String thumbnailFilePath = getThumbnailFilePath(photoPath);
        saveBitmap(thumbnailBitmap, compressFormat, thumbnailFilePath);
    }

    public static Bitmap getThumbnail(String photoPath, int thumbnailSize) {
        Bitmap imgthumBitmap = null;
        try {
            FileInputStream fis = new FileInputStream(photoPath);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            imgthumBitmap = getThumbnail(bitmap, thumbnailSize);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return imgthumBitmap;
    }

    public static Bitmap getThumbnail(Resources resources, int resId, int thumbnailSize) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        return getThumbnail(bitmap, thumbnailSize);
    }

    public static Bitmap getThumbnail(Bitmap bitmap, int thumbnailSize) {
        // Stretches the bitmap to a square of thumbnailSize on each side without keeping the
        // aspect ratio. With filter false, no bilinear smoothing is applied.
        return Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);
    }

    public static String getThumbnailFilePath(String photoPath) {
        File file = new File(photoPath);
        String fileName = file.getName();
        // Splits at the first dot, so "car.final.jpg" becomes "car_tn.final.jpg". A name with no
        // dot makes indexOf return -1, and substring then throws.
        int extnIndex = fileName.indexOf(".");
        String thumbnailFileName = fileName.substring(0, extnIndex) + "_tn" + fileName.substring
                (extnIndex);
        // Keeps the directory part of the original path, including its trailing separator, by
        // cutting the file name off the end.
        String thumbnailFilePath = photoPath.substring(0, photoPath.length() - fileName.length()) + thumbnailFileName;
        return thumbnailFilePath;
    }
    /**
     * Overwrites the source file with the scaled image, then recycles both bitmaps.
     */
    public static void resizeImage(String filePath, Bitmap.CompressFormat compressFormat, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        saveBitmap(resizedBitmap, compressFormat, filePath);
        bitmap.recycle();
        resizedBitmap.recycle();
    }

    /**
     * This also recycles the caller's bitmap, so it must not be drawn or reused after the call.
     */
    public static void resizeImage(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int width, int height, String outputFile){
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        saveBitmap(resizedBitmap, compressFormat, outputFile);
        bitmap.recycle();
        resizedBitmap.recycle();
    }

    public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, String filePath) {
        try {
            FileOutputStream fOut = new FileOutputStream(filePath);

            // Quality 100 is the highest setting for lossy formats such as JPEG. Any exception,
            // including a bad path, is printed and the method returns normally.
            bitmap.compress(compressFormat, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File getImagesDir() {
        // Starts from the internal data directory and switches to external storage only when it is
        // mounted. mkdirs does nothing if the folder already exists.
        File dir = Environment.getDataDirectory();
        String state = Environment.getExternalStorageState();
        // Is sdcard writeable
        if (state.equals((Environment.MEDIA_MOUNTED))) {
            dir = Environment.getExternalStorageDirectory();
        }
        File imagesFolder = new File(dir, "lorvotro-images");
        imagesFolder.mkdirs();
        return imagesFolder;
    }

    public static File getUnconfirmedImagesDir() {
        // Like each subfolder getter below, this calls getImagesDir first, so the parent folder is
        // created before the child.
        File imagesDir = new File(getImagesDir(), "unconfirmed-images");
        imagesDir.mkdirs();
        return imagesDir;
    }

    public static File getMyAuctionsImagesDir() {
        File imagesDir = new File(getImagesDir(), "my-auctions-images");
        imagesDir.mkdirs();
        return imagesDir;
    }

    public static File getRCImagesDir() {
        File imagesDir = new File(getImagesDir(), "rc-images");
        imagesDir.mkdirs();
        return imagesDir;
    }

    public static File getIDImagesDir() {
        File imagesDir = new File(getImagesDir(), "id-images");
        imagesDir.mkdirs();
        return imagesDir;
    }

    public static File getPreviousInsuranceImagesDir() {
        File imagesDir = new File(getImagesDir(), "previous-insurance-images");
        imagesDir.mkdirs();
        return imagesDir;
    }

    public static File getBidNowImagesDir() {
        File imagesDir = new File(getImagesDir(), "bid-now-images");
        imagesDir.mkdirs();
        return imagesDir;
    }

    public static String getImgFilePath(long auctionId, String imgUrl) {
        // For auction 42 and an address ending in "resized/340x170/cars/abc.jpg", fileName is
        // "abc.jpg" and size is "340x170", giving "42-340x170-abc.jpg". An address without
        // "resized/" makes the index-1 lookup throw.
        String fileName = imgUrl.substring(imgUrl.lastIndexOf('/') + 1, imgUrl.length());
        String size = imgUrl.split("resized/")[1].split("/")[0];
        String localFileName = auctionId + "-" + size + "-" + fileName;
        return localFileName;
    }

    public static Bitmap getBitmap(Resources resources, int resId){
        return BitmapFactory.decodeResource(resources, resId);
    }

    public static Bitmap getBitmap(String photoPath){
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new FileInputStream(photoPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap getThumbnailBitmap(String photoPath, Resources resources){
        Bitmap bitmap;
        // Chooses one of three images: the no-image drawable for a null path, the no-thumbnail
        // drawable when the file saveThumbnail would write is absent, and otherwise the decoded
        // thumbnail.
        if(photoPath == null){
            bitmap = getBitmap(resources, R.drawable.no_image_available);
        }else{
            String thumbnailFilePath = getThumbnailFilePath(photoPath);
            if(!(new File(thumbnailFilePath).exists())){
                bitmap = getBitmap(resources, R.drawable.no_thumbnail);
            }else{
                bitmap = getBitmap(thumbnailFilePath);
            }
        }
        return bitmap;
    }

    public static void rotateImage(String photoPath, int rotationDegrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(photoPath));
            // The matrix turns the image about its origin, and createBitmap fits the output to the
            // rotated bounds. A 90-degree turn of a 400x300 image therefore gives 300x400, and
            // filter true smooths the resampling.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);

            // The output is opened only after decoding, because opening it truncates the same
            // file. The result is always JPEG, whatever the original format was.
            FileOutputStream fOut = new FileOutputStream(photoPath);

            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap readBitmap(Uri selectedImage, LorvotroBaseActivity activity, int scalValue) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize divides each dimension, so 4 decodes a 4000x3000 image as 1000x750. Values
        // of 1 or less are treated as 1.
        options.inSampleSize = scalValue;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = activity.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Decoding sits in finally but runs only when the descriptor opened, so an unreadable
            // URI returns null.
            if (fileDescriptor != null) {
                try {
                    bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return bm;
    }
}
