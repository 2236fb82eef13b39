/*
 * Buys the first deposit of a monthly deposit plan. Product 302 is fetched and passed as the
 * product extra, and 1000 yuan is typed in. The estimate must show the plan's total and interest
 * before buy runs the trade password dialog and the SMS code. The test ends on the plan's own
 * result page, which must show 1000.00.
 */
package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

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
 * B5: a user with a trade password buys the first deposit of a monthly deposit plan with the
 * bound card and an SMS code; the screen estimates the plan's total and interest first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class ZanQianBaoBuyActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userBuysFirstDepositOfPlan() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        // The server's JSON under the product key is parsed into a Product, because the buy screen
        // reads it from the product extra.
        Product product = GsonUtil.fromJson(AppDriver.request(l -> ProductHttper.fetchProductById(302, l))
                .optString("product"), Product.class);

        ZanQianBaoBuyActivity buy = (ZanQianBaoBuyActivity) AppDriver.start(new Intent(
                RuntimeEnvironment.getApplication(), ZanQianBaoBuyActivity.class).putExtra("product", product));
        // 1000 a month for the plan's 6 months, at 0.05 interest per yuan
        AppDriver.type(buy, R.id.cet_amount, "1000");
        // The estimate is refreshed after typing, so the screen gets a short run before the text
        // is read.
        AppDriver.run(200);
        String estimate = ((TextView) buy.findViewById(R.id.tv_expected)).getText().toString();
        // 6000 is 1000 × 6 months and 50 is 1000 × 0.05. The estimate text is the failure message,
        // so a mismatch shows what was displayed.
        assertTrue(estimate, estimate.contains("6000") && estimate.contains("50"));

        AppDriver.click(buy, R.id.bt_buy);
        InputTradePasswordDialog password = (InputTradePasswordDialog) ShadowDialog.getLatestDialog();
        password.passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();
        Intent next = AppDriver.nextStarted();
        Activity result = AppDriver.start(next);
        // The purchase must land on the plan's own result page rather than on the shared buy
        // success page.
        assertEquals("com.dranevex.zhiwang.activity.result.ZanqianbaoBuyResultActivity", result.getClass().getName());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("1000.00"));
    }
}
