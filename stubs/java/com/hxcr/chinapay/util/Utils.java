package com.hxcr.chinapay.b;

/**
 * Stand-in for the ChinaPay plugin's settings holder (the plugin is not available here), under the names the
 * cashier calls: a(name) keeps the caller's package name; a() is the result the plugin's payment screen left
 * (com.hxcr.chinapay.activity.Initialize), null when none; a_2.a() clears it.
 */
public class b {

    public static String packageName;
    public static String payResult;

    public static void a(String name) {
        packageName = name;
    }

    public static String a() {
        return payResult;
    }
}
