/*
 * Reports the app's version name and code, and detects a version change by comparing them with the
 * values stored last time in SharedPrefsUtil, then storing the current ones.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

public class PackageUtil {
    private static String VERSION_NAME = "5.8.2";


    public static String getVersionName(Context context) {
        // While VERSION_NAME is non-empty, the package manager is not queried. Otherwise the
        // installed versionName is read, and the literal string "null" is returned if the package
        // lookup fails.
        if(!TextUtils.isEmpty(VERSION_NAME)) {
            return VERSION_NAME;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (NameNotFoundException e) {
        }

        return "null";
    }

    /**
     * Returns the fixed value 123 regardless of the context passed.
     */
    public static int getVersionCode(Context context) {
        return 123;
    }

    public static boolean hasVersionChanged(Context context) {
        int lastVersionCode = SharedPrefsUtil.getInt("version_code");
        String lastVersionName = SharedPrefsUtil.getString("version_name");
        int curVersionCode = getVersionCode(context);
        String curVersionName = getVersionName(context);

        // The comparison must run before the writes below. After them, a second call with the same
        // versions returns false.
        boolean changed = lastVersionCode < curVersionCode || !lastVersionName.equals(curVersionName);
        SharedPrefsUtil.putInt("version_code", curVersionCode);
        SharedPrefsUtil.putString("version_name", curVersionName);
        return changed;
    }
}
