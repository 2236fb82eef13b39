package com.hxcr.chinapay.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the ChinaPay plugin's payment screen (the plugin is not available here). The cashier starts it
 * with the order as an "xml" extra; the plugin's own pages are not here, so it closes at once and the cashier
 * then asks its server for the order state, as it does after the real screen.
 */
public class Initialize extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
