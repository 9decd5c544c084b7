package lorvotro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "utf-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
