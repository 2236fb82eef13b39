/*
 * Buys the whole remainder of a transfer with the bound card. Product 303 is fetched from the
 * server and passed to the buy screen as the product extra. The all link sets the amount, and the
 * trade password dialog and then the SMS code complete the purchase. The test ends on the success
 * page, which must show 3000.00.
 */
package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.GsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * B6: a user with a trade password buys the whole remainder of a transfer ("all") with the bound
 * card and an SMS code, and lands on the result page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class LiquidateBuyActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userBuysWholeTransfer() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        // The server reply holds the product as JSON under the product key, which GsonUtil parses
        // into a Product so it can travel in the intent.
        Product product = GsonUtil.fromJson(AppDriver.request(l -> ProductHttper.fetchProductById(303, l))
                .optString("product"), Product.class);

        LiquidateBuyActivity buy = (LiquidateBuyActivity) AppDriver.start(new Intent(
                RuntimeEnvironment.getApplication(), LiquidateBuyActivity.class).putExtra("product", product));
        // "all": the whole remaining 3000 yuan of the transfer
        AppDriver.click(buy, R.id.tv_total_in);
        // AppDriver.run gives the screen time to settle the amount the all tap set before buy is
        // pressed.
        AppDriver.run(2100);
        AppDriver.click(buy, R.id.bt_buy);
        InputTradePasswordDialog password = (InputTradePasswordDialog) ShadowDialog.getLatestDialog();
        password.passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();
        Intent next = AppDriver.nextStarted();
        Activity result = AppDriver.start(next);
        assertEquals("com.dranevex.zhiwang.activity.result.BuySuccessActivity", result.getClass().getName());
        // 3000.00 is the whole remaining amount that the all tap chose.
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("3000.00"));
    }
}
