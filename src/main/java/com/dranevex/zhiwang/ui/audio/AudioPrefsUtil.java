/*
 * Stores integer listen counts per key in one private SharedPreferences file, adding a fixed
 * prefix to each key; a missing key reads as 0, and clearing empties the whole file.
 */
package com.dranevex.zhiwang.ui.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranevex.zhiwang.QxfApplication;

public class AudioPrefsUtil {
    public static void setListenCount(String key, int value) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().getSharedPreferences("zw_audio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("r_listen_" + key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static int getListenCount(String key) {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().getSharedPreferences("zw_audio", Context.MODE_PRIVATE);
        return pref.getInt("r_listen_" + key, 0);
    }

    public static void clearListenCounts() {
        SharedPreferences pref = QxfApplication.instance.getApplicationContext().getSharedPreferences("zw_audio", Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }
}
