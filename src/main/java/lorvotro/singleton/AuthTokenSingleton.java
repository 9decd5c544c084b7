/*
 * Keeps one process-wide record of the signed-in user's token, id, role, city, name, agency and
 * dealer rights, and mirrors it to a serialized file. The first getInstance(File) call restores
 * the record from that file or starts an empty one. Each setter then changes its fields and
 * rewrites the whole object at once, so the file follows every change, and expireToken resets the
 * session fields the same way.
 */
package lorvotro.singleton;

import lorvotro.util.ObjectSaveUtil;

import java.io.File;
import java.io.Serializable;

public class AuthTokenSingleton implements Serializable {
    /**
     * Shared by all callers; null until getInstance(File) or setInstance assigns it, so the
     * no-argument getInstance() returns null before then.
     */
    private static AuthTokenSingleton instance;

    private String token = "";
    private String userId = "";
    private String role = "";
    private String cityId = "";
    private String name = "";
    private String agencyName = "";
    private File filesDir;
    private boolean isAllowedToBid;
    private boolean isUsedBikeDealer;
    private boolean isNewBikeDealer;

    private AuthTokenSingleton() {
    }

    public static synchronized AuthTokenSingleton getInstance(File filesDir) {
        if (instance == null) {
            instance = readFromFile(filesDir);
        }
        // Set on every call, not only the first, so later writes go to the directory most recently
        // passed in.
        instance.filesDir = filesDir;
        return instance;
    }

    public static synchronized AuthTokenSingleton getInstance() {
        return instance;
    }


    public static void setInstance(AuthTokenSingleton instance) {
        AuthTokenSingleton.instance = instance;
    }

    public void setUserDetails(String userId, String role, String token, String cityId, String name) {
        this.userId = userId;
        this.role = role;
        this.token = token;
        this.cityId = cityId;
        this.name = name;

        writeToFile(filesDir, this);
    }

    public String getCityId() {
        return cityId;
    }

    public String getToken() {
        return token;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public boolean isBankRole() {
        // Compares after lower-casing, so "Bank" and "BANK" both count as the bank role.
        return role.toLowerCase().equals("bank");
    }

    public boolean isAllowedToBid() {
        return isAllowedToBid;
    }

    public boolean isUsedBikeDealer() {
        return isUsedBikeDealer;
    }

    public boolean isNewBikeDealer() {
        return isNewBikeDealer;
    }

    public void setAllowedToBid(boolean allowedToBid) {
        isAllowedToBid = allowedToBid;
        writeToFile(filesDir, this);
    }

    public void setUsedBikeDealer(boolean usedBikeDealer) {
        isUsedBikeDealer = usedBikeDealer;
        writeToFile(filesDir, this);
    }

    public void setNewBikeDealer(boolean newBikeDealer) {
        isNewBikeDealer = newBikeDealer;
        writeToFile(filesDir, this);
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
        writeToFile(filesDir, this);
    }


    /**
     * Parses the stored text id, so "42" gives 42, while text that is not a whole number, such as
     * the empty id left by expireToken, prints a stack trace and gives 0.
     */
    public long getUserId() {
        long uid = 0;
        try {
            uid = Long.parseLong(this.userId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return uid;
    }

    /**
     * Clears the login fields, the agency name and the dealer's rights, and saves them.
     * This always returns true.
     */
    public boolean expireToken() {
        this.token = "";
        this.userId = "";
        this.role = "";
        this.cityId = "";
        this.agencyName = "";
        isAllowedToBid = false;
        isUsedBikeDealer = false;
        isNewBikeDealer = false;
        writeToFile(filesDir, this);
        return true;
    }


    /**
     * A failure while restoring, or a null result, falls back to a new instance with empty fields
     * and false flags, so getInstance(File) never hands back null.
     */
    private static AuthTokenSingleton readFromFile(File filesDir) {
        AuthTokenSingleton authToken = null;
        try {
            File tokenFile = ObjectSaveUtil.getAuthTokenFile(filesDir);
            authToken = (AuthTokenSingleton) ObjectSaveUtil.restore(tokenFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (authToken == null)
            authToken = new AuthTokenSingleton();
        return authToken;
    }

    /**
     * Saves the whole object, not just the changed field; a failed save only prints a stack trace,
     * so the caller is not told and the in-memory change stays.
     */
    private static void writeToFile(File filesDir, AuthTokenSingleton authToken) {
        try {
            File tokenFile = ObjectSaveUtil.getAuthTokenFile(filesDir);
            ObjectSaveUtil.save(tokenFile, authToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
