package com.hxcr.chinapay.util;

/** Stand-in for the ChinaPay plugin's global state (the plugin is not available here): init() resets it. */
public class CPGlobaInfo {

    public static void init() {
        Utils.payResult = null;
    }
}
