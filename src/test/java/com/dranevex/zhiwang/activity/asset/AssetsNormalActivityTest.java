package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Md5Util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiStandIn;

/**
 * T2/T3: after a buy, the asset list of its category shows the asset, and tapping it opens its detail with
 * that asset.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsNormalActivityTest {

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }

    private static QxfResponseListener<JSONObject> on(Consumer<JSONObject> success) {
        return new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                success.accept(json);
            }

            @Override
            public void onError(VolleyError error) {
            }
        };
    }

    /** Logs the demo user in and buys 100 yuan of product 101 from the balance; returns the new asset id. */
    private static long logInAndBuy() throws InterruptedException {
        JSONObject[] reply = {null};
        UserHttper.login(ApiStandIn.DEMO_PHONE, Md5Util.md5WithSalt(ApiStandIn.DEMO_PASSWORD), on(json -> reply[0] = json));
        assertTrue(AppDriver.runUntil(() -> reply[0] != null));
        QxfApplication.setSessionId(reply[0].optString("session_id"));
        QxfApplication.setCurrentUser(GsonUtil.fromJson2(reply[0].optString("user"), User.class));

        Map<String, String> params = new HashMap<>();
        params.put("product_id", "101");
        params.put("amount", "10000");
        params.put("pay_account", "virtual_account");
        reply[0] = null;
        CommonHttper.requestWithParams(URLConfig.paySmsUrl, params, on(json -> reply[0] = json));
        assertTrue(AppDriver.runUntil(() -> reply[0] != null));
        assertEquals(reply[0].toString(), 0, reply[0].optInt("return_code", -1));
        long orderId = reply[0].optLong("order_id");
        String payCode = reply[0].optString("pay_code");
        reply[0] = null;
        ProductHttper.confirmPayment(orderId, payCode, ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE), "", "10000", "10000", null,
                on(json -> reply[0] = json));
        assertTrue(AppDriver.runUntil(() -> reply[0] != null));
        assertEquals(reply[0].toString(), 0, reply[0].optInt("return_code", -1));
        return reply[0].optLong("asset_id");
    }

    @Test
    public void aBoughtAssetIsListedAndOpensItsDetail() throws Exception {
        long assetId = logInAndBuy();
        AssetsNormalActivity list = Robolectric.buildActivity(AssetsNormalActivity.class,
                AssetsNormalActivity.createIntent(RuntimeEnvironment.getApplication(), "normal", "定期理财", null)).setup().get();
        ListView listView = list.findViewById(R.id.lv_asset_list);
        int[] row = {-1};
        assertTrue(AppDriver.runUntil(() -> {
            ListAdapter adapter = listView.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof AssetItemSimpleInfo && ((AssetItemSimpleInfo) item).asset_id == assetId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));

        listView.getAdapter().getView(row[0], null, listView).performClick();
        Intent[] started = {null};
        assertTrue(AppDriver.runUntil(() -> (started[0] = shadowOf(list).peekNextStartedActivity()) != null));
        assertEquals(AssetDetailActivity.class.getName(), started[0].getComponent().getClassName());
        AssetItemRecord record = GsonUtil.fromJson2(started[0].getStringExtra("financing_record"), AssetItemRecord.class);
        assertEquals(assetId, record.asset_id);
        Robolectric.buildActivity(AssetDetailActivity.class, started[0]).setup();
    }
}
