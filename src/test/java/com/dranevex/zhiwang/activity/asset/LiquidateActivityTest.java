package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.LiquidateResultActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T4: the user liquidates a held asset from its detail: opens the depository account the first time on the
 * bank's page, sees the amount less the 0.30% fee, confirms with the trade password; the server then holds the
 * asset as liquidating.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class LiquidateActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userLiquidatesAnAsset() throws Exception {
        AppDriver.logInDemoUser();
        Activity detail = AppDriver.buyAndOpenAsset(1000, 20000);
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        AppDriver.click(detail, R.id.rl_liquidate_entrance);

        // no depository account yet: the bank's page opens; sending its form opens the account
        Intent bankPage = AppDriver.nextStarted();
        HttpURLConnection form = (HttpURLConnection) new URL(bankPage.getStringExtra("url")).openConnection();
        form.setRequestMethod("POST");
        assertEquals(200, form.getResponseCode());
        shadowOf(detail).receiveResult(bankPage, Activity.RESULT_OK, null);

        Activity liquidate = AppDriver.start(AppDriver.nextStarted());
        assertEquals(LiquidateActivity.class, liquidate.getClass());
        String shown = AppDriver.textOf(liquidate.getWindow().getDecorView());
        assertTrue(shown, shown.contains("199.40") && shown.contains("0.60"));   // 200.00 less 0.30%

        AppDriver.click(liquidate, R.id.bt_action_confirm);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(LiquidateResultActivity.class, result.getClass());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("预计到账199.40元"));

        long assetId = ((AssetDetailActivity) detail).assetRecord.asset_id;
        JSONObject asset = AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l))
                .getJSONObject("asset_detail");
        assertTrue(asset.toString(), asset.getJSONObject("liquidating_tip").getString("value").contains("预计到账199.40元"));
        assertEquals("取消变现", asset.getJSONObject("bottom_button").getString("tip"));
    }
}
