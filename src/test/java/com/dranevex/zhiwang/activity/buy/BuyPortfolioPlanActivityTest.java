package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.house.HouseCalculateActivity;
import com.dranevex.zhiwang.activity.house.HousePortfolioPlanActivity;
import com.dranevex.zhiwang.activity.pension.CoverActivity;
import com.dranevex.zhiwang.activity.pension.PensionInvestPlanActivity;
import com.dranevex.zhiwang.activity.result.PortfolioPlanResultActivity;
import com.dranevex.zhiwang.activity.result.SetHousePlanResultActivity;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.util.UrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * B11: a user starts the retirement plan the pension calculator worked out and buys its first month
 * of the pension portfolio, preset to the plan's monthly amount, with the bound card and an SMS code;
 * an amount under the portfolio's minimum is refused first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class BuyPortfolioPlanActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userStartsPensionPlanAndBuysFirstMonth() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        CoverActivity host = (CoverActivity) AppDriver.start(CoverActivity.createIntent(RuntimeEnvironment.getApplication(), "t", "c"));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the log-in started
        }
        UrlUtil.handleUrl(host, "zhiwang://app?callback=pension_calculate");
        Activity calculate = AppDriver.start(AppDriver.nextStarted());
        AppDriver.click(calculate, R.id.btn_next_step);
        Activity plan = AppDriver.start(AppDriver.nextStarted());
        assertEquals(PensionInvestPlanActivity.class, plan.getClass());

        // the plan saves 3085.71 yuan a month (the calculator's default inputs): the buy starts there
        AppDriver.click(plan, R.id.start_invest);
        Activity buy = AppDriver.start(AppDriver.nextStarted());
        assertEquals(BuyPortfolioPlanActivity.class, buy.getClass());
        EditText amount = buy.findViewById(R.id.edt_input_amount);
        assertEquals("3085.71", amount.getText().toString());

        // below the portfolio's minimum: refused before the trade password is asked
        amount.setText("50");
        AppDriver.click(buy, R.id.btn_save_money);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && AppDriver.textOf(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("不能低于100元")));
        ShadowDialog.getLatestDialog().dismiss();

        amount.setText("3085.71");
        AppDriver.run(2100);
        AppDriver.click(buy, R.id.btn_save_money);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();

        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(PortfolioPlanResultActivity.class, result.getClass());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("3085.71"));
        assertTrue(AppDriver.request(AssetHttper::requestAssetList).toString().contains("养老计划组合"));
    }

    /**
     * B13: the house plan the calculator worked out is set up from its overview: a fund account is opened on the card with an SMS
     * code, the plan saves its monthly amount on the recommended day, and its first month opens in the house
     * portfolio's buy screen.
     */
    @Test
    public void userSetsUpHousePlanAndOpensItsFirstBuy() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        Activity calculate = AppDriver.start(HouseCalculateActivity.createIntent(RuntimeEnvironment.getApplication(), 0, false));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the log-in started
        }
        AppDriver.type(calculate, R.id.all_need, "100");
        AppDriver.type(calculate, R.id.prepared, "20");
        AppDriver.type(calculate, R.id.plan_time, "5");
        AppDriver.type(calculate, R.id.month_save, "5000");
        AppDriver.click(calculate, R.id.btn);
        Activity program = AppDriver.start(AppDriver.nextStarted());
        AppDriver.click(program, R.id.btn);
        // the plan not set yet: its overview, whose button leads on to setting it up
        Activity overview = AppDriver.start(AppDriver.nextStarted());
        assertEquals(HousePortfolioPlanActivity.class, overview.getClass());
        AppDriver.click(overview, R.id.btn_bottom);
        Activity setUp = AppDriver.start(AppDriver.nextStarted());
        assertEquals(SetHousePlanActivity.class, setUp.getClass());

        AppDriver.click(setUp, R.id.btn_confirm);
        // the SMS step names the monthly amount the fund account is opened for
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputSmsCodeDialog));
        String smsStep = AppDriver.textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(smsStep, smsStep.contains("每月投入5000.00元"));
        AppDriver.enterSmsCode();
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);

        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(SetHousePlanResultActivity.class, result.getClass());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("每月8日 5000.00元"));
        AppDriver.click(result, R.id.btn_action1);
        Activity buy = AppDriver.start(AppDriver.nextStarted());
        assertEquals(BuyPortfolioPlanActivity.class, buy.getClass());
        assertEquals("5000.00", ((EditText) buy.findViewById(R.id.edt_input_amount)).getText().toString());
    }
}
