/*
 * Logs in the demo user, buys two assets and pays back only the first by calling AssetHttper
 * directly with the salted MD5 of the trade password. The asset list then offers a paid-back tip
 * counting one asset. The tip opens the paid-back screen, which must show the 300.00 total and
 * only the paid-back product, and that product's detail carries today's date. Started intents from
 * earlier steps are drained so that nextStarted returns the screen each tap opened.
 */
package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.util.Md5Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * T18: once an asset was paid back, the asset list leads to the paid-back assets, which show it with the total
 * paid back and open its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class PaybackAssetsActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void paidBackAssetIsListedWithItsTotal() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.logInDemoUser();
        // Only this 300.00 asset is paid back. The second buy stays held and must not appear among
        // the paid-back assets.
        long assetId = AppDriver.buyFromBalance(1041, 30000);
        AppDriver.buyFromBalance(101, 10000);
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        // The server compares the salted MD5 of the password set just above.
        JSONObject payback = AppDriver.request(l -> AssetHttper.requestAssetWithTradePassword(assetId,
                Md5Util.md5WithSalt(TRADE_PASSWORD), l));
        // payback_amount is in hundredths and equals the 30000 bought.
        assertEquals(payback.toString(), 30000, payback.optLong("payback_amount"));

        Activity list = AppDriver.start(AssetsNormalActivity.createIntent(app, "normal", "定期理财", null));
        // The tip shows only once the list has loaded and the server reports a paid-back asset, so
        // the test polls for both its visibility and its "1笔" count.
        assertTrue(AppDriver.runUntil(() -> {
            TextView tip = list.findViewById(R.id.tv_asset_payback_tip);
            return tip != null && tip.getVisibility() == View.VISIBLE && "已回款资产1笔".equals(tip.getText().toString());
        }));
        // Emptying the queue makes the nextStarted below return the paid-back screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        AppDriver.click(list, R.id.tv_asset_payback_tip);
        Activity paidBack = AppDriver.start(AppDriver.nextStarted());
        assertEquals(PaybackAssetsActivity.class, paidBack.getClass());
        assertTrue(AppDriver.runUntil(() -> {
            ListView rows = paidBack.findViewById(R.id.lv_payback_assets);
            // The list fills from a server answer; the test waits for at least one row before
            // reading the total.
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() > 0;
        }));
        // 30000 hundredths shows as "300.00".
        assertEquals("300.00", ((TextView) paidBack.findViewById(R.id.tv_total_payback_asset)).getText().toString());
        String shown = AppDriver.textOf(paidBack.getWindow().getDecorView());
        // The held product's name must be absent, which shows that the list holds only paid-back
        // assets.
        assertTrue(shown, shown.contains("月月+") && !shown.contains("稳盈30天"));

        // the paid-back asset opens its detail, with the day it was paid back
        AppDriver.tapText(paidBack, "月月+");
        Activity detail = AppDriver.start(AppDriver.nextStarted());
        assertEquals(AssetDetailActivity.class, detail.getClass());
        // The detail of a paid-back asset shows the day it was paid back, which is today.
        assertTrue(AppDriver.textOf(detail.getWindow().getDecorView()).contains(java.time.LocalDate.now().toString()));
    }
}
