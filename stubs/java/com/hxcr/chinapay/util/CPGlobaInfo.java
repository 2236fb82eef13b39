package com.hxcr.chinapay.b;

/** Stand-in for the ChinaPay plugin's global state (the plugin is not available here): a() resets it. */
public class a_2 {

    public static void a() {
        b.payResult = null;
    }
}
