package com.dranevex.zhiwang.activity.buy.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.buy.BuyActivity;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StandIns;

/**
 * B3: buying a depository product first opens the user's depository account on the bank's page;
 * the buy screen then makes the order, the bank's page takes the trade password, and the SMS code
 * pays it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class LegalBuyDepositoryTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userOpensDepositoryAccountAndBuys() {
        AppDriver.logInDemoUser();
        Activity detail = AppDriver.tapBuyOnDetail(943);

        // no depository account yet: the bank's page opens it, and the buy goes on from there
        Intent open = AppDriver.nextStarted();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        String openUrl = open.getStringExtra("url");
        assertTrue(openUrl, openUrl.startsWith(StandIns.baseUrl() + "/depository/open?token="));
        assertEquals(200, AppDriver.submitPage(openUrl));
        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, null);
        Intent next = AppDriver.nextStarted();
        assertEquals(BuyActivity.class.getName(), next.getComponent().getClassName());
        BuyActivity buy = (BuyActivity) AppDriver.start(next);
        ((ProductAmountElementView) buy.findViewById(R.id.view_input_amount)).getAmountInputView().setText("2000");
        AppDriver.click(buy, R.id.bt_buy);

        // the order is made; the trade password is given on the bank's page
        Intent password = AppDriver.nextStarted();
        assertEquals(WebActivity.class.getName(), password.getComponent().getClassName());
        assertTrue(password.getStringExtra("url").contains("/depository/pay_password?"));
        assertEquals(200, AppDriver.submitPage(password.getStringExtra("url")));
        shadowOf(buy).receiveResult(password, Activity.RESULT_OK, null);

        AppDriver.enterSmsCode();
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals("com.dranevex.zhiwang.activity.result.BuySuccessActivity", result.getClass().getName());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("2000.00"));
        assertTrue(AppDriver.request(AssetHttper::requestAssetList).toString().contains("存管稳盈60天"));
    }
}
