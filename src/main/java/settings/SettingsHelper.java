package settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean settings kept in the default shared preferences.
 */
public final class SettingsHelper {

    private SettingsHelper() {
    }

    /**
     * Returns the stored value, false when unset.
     */
    public static boolean getBoolean(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
