package com.hxcr.chinapay.util;

/**
 * Stand-in for the ChinaPay plugin's settings holder (the plugin is not available here): setPackageName(name)
 * keeps the caller's package name; getPayResult() is the result the plugin's payment screen left
 * (com.hxcr.chinapay.activity.Initialize), null when none; CPGlobaInfo.init() clears it.
 */
public class Utils {

    public static String packageName;
    public static String payResult;

    public static void setPackageName(String name) {
        packageName = name;
    }

    public static String getPayResult() {
        return payResult;
    }
}
