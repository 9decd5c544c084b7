/*
 * Streams the body of a URL into a local file on an AsyncTask worker thread, taking the URL and
 * path from the constructor and ignoring the arguments passed to execute().
 */
package lorvotro.apiclient;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads imgUrl to imgFilePath on a worker thread. A failed download is only printed and leaves
 * no file behind.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Void> {
    protected String imgUrl;
    protected String imgFilePath;

    public DownloadImageTask(String imgUrl, String imgFilePath) {
        this.imgUrl = imgUrl;
        this.imgFilePath = imgFilePath;
    }

    @Override
    protected Void doInBackground(String... params) {
        File file = new File(imgFilePath);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl).openConnection();
            // Both streams are closed here even when a read or write fails, so the catch below
            // deletes a file that is no longer held open. Opening the output creates the file, or
            // empties it if it already exists.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
        return null;
    }
}
