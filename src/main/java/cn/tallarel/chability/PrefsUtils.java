package cn.tallarel.chability;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences store. init must run before any other call; missing keys read as the
 * given default, or false for getBoolean(key).
 */
public class PrefsUtils {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public static SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
