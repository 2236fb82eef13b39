package com.dranevex.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Last check times of the upgrade checker, one long per app name.
 */
public class PrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("upgrade_checker", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
