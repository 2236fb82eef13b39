package com.dranevex.zhiwang.activity.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * B14: a user redeems half of a house portfolio's funds from its asset detail through the redeem choices; a share
 * under the plan's 10% minimum is refused before the trade password is asked. Its first investment is released next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class HouseRedeemActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userRedeemsHalfOfHousePlan() throws Exception {
        AppDriver.logInDemoUser();
        // 800 yuan in the house portfolio (product 961), bought before a trade password is set
        Activity detail = AppDriver.buyAndOpenAsset(961, 80000);
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        AppDriver.tapText(detail, "赎回");
        // two ways: the plan's funds, or its first investment
        Activity entrance = AppDriver.start(AppDriver.nextStarted());
        assertEquals(HouseRedeemEntranceActivity.class, entrance.getClass());
        AppDriver.tapText(entrance, "赎回基金");
        Activity screen = AppDriver.start(AppDriver.nextStarted());
        assertEquals(HouseRedeemActivity.class, screen.getClass());

        AppDriver.type(screen, R.id.tv_redeem_amount, "5");
        AppDriver.click(screen, R.id.bt_confirm);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.textOf(refused.getWindow().getDecorView()).contains("最低可赎回比例不能低于10%"));
        refused.dismiss();

        AppDriver.type(screen, R.id.tv_redeem_amount, "50");
        assertTrue(AppDriver.textOf(screen.getWindow().getDecorView()).contains("预计赎回400.00元"));
        AppDriver.run(2100);
        AppDriver.click(screen, R.id.bt_confirm);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        // the trade password goes in the headers of a POST, not in the address
        List<Request<?>> sent = new ArrayList<>();
        RequestManager.getRequestQueue().cancelAll(r -> r.getUrl().split("\\?")[0].endsWith("/house/redeem") && !sent.add(r));
        assertTrue(sent.get(0).getHeaders().containsKey("trade_password") && !sent.get(0).getUrl().contains("trade_password"));

        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(FundHandleResultActivity.class, result.getClass());
        String shown = AppDriver.textOf(result.getWindow().getDecorView());
        assertTrue(shown, shown.contains("400.00元") && shown.contains("计划剩余"));

        // the first investment, a fifth of what is left, is released once
        AppDriver.tapText(detail, "赎回");
        Activity again = AppDriver.start(AppDriver.nextStarted());
        AppDriver.tapText(again, "释放首笔投资");
        Activity release = AppDriver.start(AppDriver.nextStarted());
        assertEquals(InitialCapitalRedeemActivity.class, release.getClass());
        AppDriver.click(release, R.id.btn_ok);
        // the password dialog names the amount to be released
        TextView amount = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(amount.getVisibility() == View.VISIBLE && amount.getText().toString().contains("80.00"));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        Activity released = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.textOf(released.getWindow().getDecorView()).contains("80.00元回到余额账户"));
    }
}
