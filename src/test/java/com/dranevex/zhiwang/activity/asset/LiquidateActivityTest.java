package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.android.volley.Request;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.LiquidateResultActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.LiquidateHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.Md5Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // Buys 200.00 of product 1000 (20000 hundredths) and returns its asset detail screen.
        Activity detail = AppDriver.buyAndOpenAsset(1000, 20000);
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        AppDriver.click(detail, R.id.rl_liquidate_entrance);

        // no depository account yet: the bank's page opens; sending its form opens the account
        Intent bankPage = AppDriver.nextStarted();
        // Posting to the bank page's url opens the depository account on the server. The 200
        // answer confirms this before the screen is told.
        HttpURLConnection form = (HttpURLConnection) new URL(bankPage.getStringExtra("url")).openConnection();
        form.setRequestMethod("POST");
        assertEquals(200, form.getResponseCode());
        // Returning RESULT_OK to the detail screen, as the bank page would, lets it go on to start
        // the liquidate screen.
        shadowOf(detail).receiveResult(bankPage, Activity.RESULT_OK, null);

        Activity liquidate = AppDriver.start(AppDriver.nextStarted());
        assertEquals(LiquidateActivity.class, liquidate.getClass());
        String shown = AppDriver.textOf(liquidate.getWindow().getDecorView());
        // Worked: 0.30% of 200.00 is 0.60, and 200.00 − 0.60 leaves 199.40.
        assertTrue(shown, shown.contains("199.40") && shown.contains("0.60"));   // 200.00 less 0.30%

        AppDriver.click(liquidate, R.id.bt_action_confirm);
        // The dialog may appear only after a server round trip, so the test polls for it.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(LiquidateResultActivity.class, result.getClass());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("预计到账199.40元"));

        // The asset id comes from the record the detail screen holds, so the server lookup names
        // the same asset.
        long assetId = ((AssetDetailActivity) detail).assetRecord.asset_id;
        JSONObject asset = AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l))
                .getJSONObject("asset_detail");
        assertTrue(asset.toString(), asset.getJSONObject("liquidating_tip").getString("value").contains("预计到账199.40元"));
        // While liquidating, the server turns the bottom button into a cancel button.
        assertEquals("取消变现", asset.getJSONObject("bottom_button").getString("tip"));
    }

    /**
     * While the liquidation runs, the payback account can't be changed; the detail's bottom button cancels the
     * liquidation, which a wrong trade password doesn't, and the right one does.
     */
    @Test
    public void userCancelsLiquidation() throws Exception {
        AppDriver.logInDemoUser();
        long assetId = ((AssetDetailActivity) AppDriver.buyAndOpenAsset(1000, 20000)).assetRecord.asset_id;
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        List<Request<?>> sent = new ArrayList<>();
        // A return_code of 0 means the server accepted the confirm.
        assertEquals(0, AppDriver.request(l -> {
            LiquidateHttper.requestLiquidateConfirm(assetId, "600", -1, Md5Util.md5WithSalt(TRADE_PASSWORD), l);
            // cancelAll serves only to visit the queued requests: sent.add returns true, so the
            // filter is always false and nothing is cancelled, but each confirm request is
            // recorded.
            RequestManager.getRequestQueue().cancelAll(r -> r.getUrl().contains("/liquidate/confirm") && !sent.add(r));
        }).getInt("return_code"));
        // the trade password goes in the headers of a POST, not in the address
        assertTrue(sent.get(0).getHeaders().containsKey("trade_password") && !sent.get(0).getUrl().contains("trade_password"));
        // The detail is fed the server's current record, so it opens in the liquidating state.
        String record = AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l)).getString("asset_detail");
        Activity detail = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AssetDetailActivity.class)
                .putExtra("financing_record", record));
        ViewGroup rows = detail.findViewById(R.id.ll_asset_container);
        // Child 1 is the payback account row, which is not clickable while the liquidation runs.
        assertFalse(rows.getChildAt(1).isClickable());   // 回款账户
        assertTrue(AppDriver.textOf(detail.getWindow().getDecorView()).contains("预计到账199.40元"));

        // The wrong password goes first, so the right one must still succeed after a refusal.
        for (String password : new String[]{"246802", TRADE_PASSWORD}) {
            AppDriver.click(detail, R.id.bt_buy);   // 取消变现
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog
                    && ShadowDialog.getLatestDialog().isShowing()));
            ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(password);
            // run(500) lets the server answer the cancel before the check.
            AppDriver.run(500);
            if (!password.equals(TRADE_PASSWORD)) {
                // A refused password starts no screen. Only the correct one leaves a result intent
                // for after the loop.
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            }
        }
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(LiquidateResultActivity.class, result.getClass());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("已取消变现"));
        JSONObject asset = AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l))
                .getJSONObject("asset_detail");
        // After cancelling, the asset offers liquidation again and no longer carries the
        // liquidating tip.
        assertTrue(asset.toString(), asset.has("liquidate_entrance") && !asset.has("liquidating_tip"));
    }
}
