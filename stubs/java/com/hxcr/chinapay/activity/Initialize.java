package com.hxcr.chinapay.activity;

import android.app.Activity;
import android.os.Bundle;

import com.hxcr.chinapay.util.Utils;

/**
 * Stand-in for the ChinaPay plugin's payment screen (the plugin is not available here). The cashier starts it
 * with the order as an "xml" extra (&lt;CpPay application="LunchPay.Req"&gt;...). The plugin's own pages are not
 * here: it leaves a result for the order it was given (com.hxcr.chinapay.util.Utils.getPayResult()) and closes,
 * and the cashier then asks its server for the order state, as it does after the real screen.
 */
public class Initialize extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String request = getIntent().getStringExtra("xml");
        if (request != null && request.contains("<merchantOrderId>")) {
            String orderId = request.substring(request.indexOf("<merchantOrderId>") + "<merchantOrderId>".length(),
                    request.indexOf("</merchantOrderId>"));
            Utils.payResult = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><CpPay application=\"LunchPay.Rsp\">"
                    + "<respCode>0000</respCode><merchantOrderId>" + orderId + "</merchantOrderId></CpPay>";
        }
        finish();
    }
}
