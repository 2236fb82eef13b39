package com.dranevex.zhiwang.activity.asset;

import static com.dranevex.zhiwang.AppDriver.textOf;
import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiStandIn;

/** T19: after a buy, the trade records opened from the assets tab list that order. */
@RunWith(RobolectricTestRunner.class)
public class TradeRecordActivityTest {

    @Test
    public void aBuyIsListedInTheTradeRecords() {
        freshStart();
        logInDemoUser();
        buyFromBalance(101, "10000");

        TabContainerActivity home = (TabContainerActivity) start(
                new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 4));
        click(home, R.id.tv_toolbar_menu);
        Intent next;
        do {
            next = nextStarted();
        } while (!TradeRecordActivity.class.getName().equals(next.getComponent().getClassName()));
        Activity records = start(next);
        ListView list = records.findViewById(R.id.lv_trade_record);
        assertTrue(runUntil(() -> list.getAdapter().getCount() == 2));   // the order and the footer
        // the order's row as the list binds it
        String row = textOf(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.contains("稳盈30天") && row.contains("100.00"));
    }

    /** Buys through the app's pay calls (SMS, then confirm with the code the stand-in sent). */
    private static void buyFromBalance(long productId, String cents) {
        JSONObject[] reply = new JSONObject[1];
        QxfResponseListener<JSONObject> listener = new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                reply[0] = json;
            }

            @Override
            public void onError(VolleyError error) {
                throw new AssertionError(error);
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("product_id", String.valueOf(productId));
        params.put("amount", cents);
        params.put("pay_account", "virtual_account");
        CommonHttper.requestWithParams(URLConfig.paySmsUrl, params, listener);
        assertTrue(runUntil(() -> reply[0] != null));
        assertEquals(reply[0].toString(), 0, reply[0].optInt("return_code", -1));
        long orderId = reply[0].optLong("order_id");
        String payCode = reply[0].optString("pay_code");
        reply[0] = null;
        ProductHttper.confirmPayment(orderId, payCode, ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE), "", cents, cents, null, listener);
        assertTrue(runUntil(() -> reply[0] != null));
        assertEquals(reply[0].toString(), 0, reply[0].optInt("return_code", -1));
    }
}
