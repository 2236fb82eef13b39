/*
 * Drives a crowdfunding purchase from start to finish. After a tap on buy on a product detail, the
 * unit count is raised to 3, and buy stays disabled until the web address page hands back a
 * delivery address. The trade password dialog and an SMS code then complete the order. Each screen
 * is taken from AppDriver.nextStarted and started by hand, and a finished page's result is passed
 * back with receiveResult, so the steps must run in this order. The final checks read the success
 * page and the asset list the server returns.
 */
package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/**
 * B7: a user buys crowdfunding units (100 yuan each, 1 to 3); buying waits for a delivery address,
 * which the address page hands back, and the order carries it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class CrowdfundingBuyActivityTest {

    /**
     * Used both to set the demo user's trade password and to type it into the password dialog, so
     * the two always agree.
     */
    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userAddsDeliveryAddressAndBuysUnits() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        // The detail page of product 941 is tapped, and the next started intent must open the
        // crowdfunding buy screen.
        AppDriver.tapBuyOnDetail(941);
        Intent next = AppDriver.nextStarted();
        assertEquals(CrowdfundingBuyActivity.class.getName(), next.getComponent().getClassName());
        CrowdfundingBuyActivity buy = (CrowdfundingBuyActivity) AppDriver.start(next);
        // Three taps on plus must leave the count at 3, the top of the 1-to-3 range, and at 100
        // yuan a unit the amount reads 300.00 (3 × 100).
        for (int i = 0; i < 3; i++) {
            AppDriver.click(buy, R.id.iv_plus);
        }
        assertEquals("3", ((TextView) buy.findViewById(R.id.et_unit_count)).getText().toString());
        assertTrue(((TextView) buy.findViewById(R.id.tv_amount)).getText().toString().contains("300.00"));
        // There is no delivery address yet, so buy must still be disabled even though the count is
        // valid.
        assertFalse(buy.findViewById(R.id.bt_buy).isEnabled());

        // the address page opens; saving there goes back to the app with the new address
        AppDriver.click(buy, R.id.rl_user_address_hint);
        Intent pageIntent = AppDriver.nextStarted();
        assertEquals(WebActivity.class.getName(), pageIntent.getComponent().getClassName());
        Activity page = AppDriver.start(pageIntent);
        // The WebView is located by walking the page's view tree with findWebView rather than by a
        // view id.
        WebView web = findWebView(page.getWindow().getDecorView());
        // Passing a back_to_app URL to the page's WebViewClient acts as if the page had navigated
        // there. The query carries callback=address and the address fields, and the page must
        // finish with them as its result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandIns.baseUrl()
                + "/back_to_app?callback=address&name=李四&mobile_phone=13900000001&address=上海市浦东新区&deliver_address_id=77");
        assertTrue(page.isFinishing());
        // Robolectric does not deliver the finished page's result to the buy screen on its own, so
        // receiveResult hands it over. Only after that do the name show and buy become enabled.
        shadowOf(buy).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("李四", ((TextView) buy.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(buy.findViewById(R.id.bt_buy).isEnabled());

        AppDriver.click(buy, R.id.bt_buy);
        // Tapping buy shows the trade password dialog, and the test only sets its text with no
        // confirm tap before AppDriver.enterSmsCode fills the SMS code.
        InputTradePasswordDialog password = (InputTradePasswordDialog) ShadowDialog.getLatestDialog();
        password.passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals("com.dranevex.zhiwang.activity.result.BuySuccessActivity", result.getClass().getName());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("300.00"));
        // The bought product must then appear in the asset list that AssetHttper fetches.
        assertTrue(AppDriver.request(AssetHttper::requestAssetList).toString().contains("众筹好茶"));
    }

    /**
     * Depth-first search for the first WebView under view. It returns view itself if view is one,
     * otherwise it searches the children in order and stops at the first hit. A leaf that is not a
     * WebView gives null.
     */
    private static WebView findWebView(View view) {
        WebView found = view instanceof WebView ? (WebView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findWebView(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
