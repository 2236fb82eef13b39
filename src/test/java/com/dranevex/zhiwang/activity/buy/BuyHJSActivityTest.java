package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * B8: a user buys an HJS product by the unit (500 yuan each, 2 to 4 units) from its detail page;
 * the count stays within the product's bounds and the order is paid with the bound card and an SMS code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class BuyHJSActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userBuysUnitsWithinBoundsAndPays() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        AppDriver.tapBuyOnDetail(940);
        Intent next = AppDriver.nextStarted();
        assertEquals(BuyHJSActivity.class.getName(), next.getComponent().getClassName());
        BuyHJSActivity buy = (BuyHJSActivity) AppDriver.start(next);
        TextView count = buy.findViewById(R.id.hjs_buy_unit_count);
        assertEquals("2", count.getText().toString());
        // 1.25 cents a yuan: the line is the product's interest tip and 12.50 yuan on 1000
        TextView interest = buy.findViewById(R.id.tv_expected_interest);
        assertEquals("预期收益12.50元", interest.getText().toString());

        // below the minimum and above the maximum the count stays and that button turns off
        AppDriver.click(buy, R.id.hjs_buy_amount_minus);
        assertEquals("2", count.getText().toString());
        assertFalse(buy.findViewById(R.id.hjs_buy_amount_minus).isEnabled());
        for (int i = 0; i < 3; i++) {
            AppDriver.click(buy, R.id.hjs_buy_amount_plus);
        }
        assertEquals("4", count.getText().toString());
        assertFalse(buy.findViewById(R.id.hjs_buy_amount_plus).isEnabled());
        AppDriver.click(buy, R.id.hjs_buy_amount_minus);
        assertEquals("3", count.getText().toString());
        String sum = ((TextView) buy.findViewById(R.id.hjs_buy_amount_sum)).getText().toString();
        assertTrue(sum, sum.contains("1500.00"));
        // 18.75 yuan on 1500
        assertEquals("预期收益18.75元", interest.getText().toString());

        AppDriver.click(buy, R.id.btn_buy);
        InputTradePasswordDialog password = (InputTradePasswordDialog) ShadowDialog.getLatestDialog();
        password.passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals("com.dranevex.zhiwang.activity.result.BuySuccessActivity", result.getClass().getName());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("1500.00"));
        assertTrue(AppDriver.request(AssetHttper::requestAssetList).toString().contains("海交所稳盈"));
    }
}
