package lorvotro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Field;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import lorvotro.db.DataBaseHelper;
import lorvotro.singleton.PhotoAngleSingleton;
import lorvotro.singleton.SettingsSingleton;

import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.stubserver.StubServer;

/**
 * Shared test steps: wait for the app's background work, and log in to the stub server the way
 * LoginActivity does, without its screen.
 */
public final class TestSupport {
    public static final String DEALER_MOBILE = "9876543210";
    public static final String DEALER_PASSWORD = "dealer123";
    public static final String BANK_MOBILE = "9123456780";
    public static final String BANK_PASSWORD = "bank123";

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds (Volley and AsyncTask results are posted
     * there), failing after 20 s.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met within 20 s", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs in with the stub server and stores the user as LoginActivity does; returns the token
     * holder.
     */
    public static AuthTokenSingleton login(String mobileNo, String password) throws Exception {
        StubServer.ensureStarted();
        JSONObject body = new JSONObject().put("mobileNo", mobileNo).put("password", password);
        HttpURLConnection conn = (HttpURLConnection) new URL("http://lorvotro.example:8080/auth/login").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("content-type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("utf-8"));
        }
        JSONObject user = new JSONObject(read(conn.getInputStream()));
        String token = conn.getHeaderField("x-auth-token");

        AuthTokenSingleton.setInstance(null);
        AuthTokenSingleton auth = AuthTokenSingleton.getInstance(RuntimeEnvironment.getApplication().getFilesDir());
        auth.setUserDetails(user.getString("id"), user.getString("role"), token, user.getString("cityId"), user.getString("fullName"));
        if (!auth.isBankRole()) {
            HttpURLConnection rights = (HttpURLConnection) new URL("http://lorvotro.example:8080/users/" + user.getString("id") + "/dealer").openConnection();
            rights.setRequestProperty("x-auth-token", token);
            JSONObject dealer = new JSONObject(read(rights.getInputStream()));
            auth.setAllowedToBid(dealer.getBoolean("isAllowedToBid"));
            auth.setNewBikeDealer(dealer.getBoolean("isNewBikeDealer"));
            auth.setUsedBikeDealer(dealer.getBoolean("isUsedBikeDealer"));
            auth.setAgencyName(dealer.getString("companyName"));
        }
        return auth;
    }

    /**
     * A fresh install: the app's singletons (database helper, photo angles, settings) outlive a
     * test, so they are dropped; camera, storage and location are allowed, storage is mounted, and
     * the media store that a camera intent needs is there.
     */
    public static void newInstall() throws Exception {
        for (Class<?> c : new Class<?>[] {DataBaseHelper.class, PhotoAngleSingleton.class, SettingsSingleton.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's last known location, from its network provider, which is turned on.
     */
    public static void deviceLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ShadowLocationManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * The device's media store, as far as a camera intent for a file uri needs it (Android scans the
     * file first for apps that target older versions): the scanned file keeps its file uri.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "utf-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
