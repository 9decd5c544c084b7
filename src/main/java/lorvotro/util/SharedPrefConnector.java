package lorvotro.util;

import android.content.Context;

/**
 * String values in the app's shared preferences.
 */
public class SharedPrefConnector {
    private static final String PREF_NAME = "lorvotro-prefs";

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
