package com.dranevex.zhiwang.activity.buy.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.result.FundAutoInvestBuyResultActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiStandIn;

/**
 * B10: a logged-in user sets a monthly auto-invest plan for a fund with the bound card, opening the
 * fund account by SMS on the way; a second plan on that card goes by the trade password and a code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FundAutoInvestBuyActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void setsMonthlyPlanOpeningFundAccountBySms() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 3)).setup().get();
        home.checkAndBuyProduct(201, 0);
        Intent next = AppDriver.nextStarted();
        assertEquals(FundAutoInvestBuyActivity.class.getName(), next.getComponent().getClassName());
        FundAutoInvestBuyActivity plan = (FundAutoInvestBuyActivity) AppDriver.start(next);

        // monthly on the 1st, shown from the fund's plan terms; the card opens its fund account first
        assertTrue(((android.widget.TextView) plan.findViewById(R.id.fund_auto_invest_period)).getText().toString().contains("每月"));
        AppDriver.type(plan, R.id.fund_auto_invest_amount_input, "300");
        AppDriver.run(200);
        assertTrue(plan.findViewById(R.id.fund_auto_invest_next).isEnabled());
        AppDriver.click(plan, R.id.fund_auto_invest_next);
        AppDriver.enterSmsCode();

        // then the trade password sets the plan with the same code
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);

        Intent result = AppDriver.nextStarted();
        assertEquals(FundAutoInvestBuyResultActivity.class.getName(), result.getComponent().getClassName());
        FundAutoInvestBuyResultActivity page = (FundAutoInvestBuyResultActivity) AppDriver.start(result);
        String shown = AppDriver.textOf(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains("每月1日 300.00元"));
        assertEquals(null, ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE));

        // a second plan on the card, whose fund account is open now: the next pay day, the trade password, then a code
        android.app.Dialog firstPassword = ShadowDialog.getLatestDialog();
        home.checkAndBuyProduct(201, 0);
        FundAutoInvestBuyActivity second = (FundAutoInvestBuyActivity) AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(second.getWindow().getDecorView()).contains("预计首次扣款日")));
        AppDriver.type(second, R.id.fund_auto_invest_amount_input, "200");
        AppDriver.run(200);
        AppDriver.click(second, R.id.fund_auto_invest_next);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() != firstPassword
                && ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        AppDriver.enterSmsCode();
        Intent secondResult = AppDriver.nextStarted();
        assertEquals(FundAutoInvestBuyResultActivity.class.getName(), secondResult.getComponent().getClassName());
        assertTrue(AppDriver.textOf(AppDriver.start(secondResult).getWindow().getDecorView()).contains("每月1日 200.00元"));
    }

}
