/*
 * Reads and writes string values in one private preferences file named by
 * LorvotroBaseActivity.LORVOTRO_PREFERENCES, so every caller shares one store.
 */
package lorvotro.util;

import android.content.Context;

import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

/**
 * String values in the app's shared preferences.
 */
public class SharedPrefConnector {
    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(LorvotroBaseActivity.LORVOTRO_PREFERENCES, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        context.getSharedPreferences(LorvotroBaseActivity.LORVOTRO_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
