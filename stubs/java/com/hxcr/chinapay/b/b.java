package com.hxcr.chinapay.b;

/** Stand-in for the ChinaPay plugin's settings holder (the plugin is not available here): a(name) keeps the caller's package name. */
public class b {

    public static String packageName;

    public static void a(String name) {
        packageName = name;
    }
}
