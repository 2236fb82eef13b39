package com.dranevex.zhiwang.activity.buy.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.buy.ChooseBranchBankActivity;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.dialog.ChooseBankLocationDialog;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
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
 * B9: a logged-in user without a fund account buys a fund with the bound card, choosing the card's branch bank;
 * the SMS dialog of BuyBaseActivity opens the fund account and the same code pays the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FundBuyActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void buysFundOpeningFundAccountBySms() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 3)).setup().get();
        home.buyProductById(201, false);
        Intent next = AppDriver.nextStarted();
        assertEquals(FundBuyActivity.class.getName(), next.getComponent().getClassName());
        FundBuyActivity buy = (FundBuyActivity) AppDriver.start(next);

        // the card has no fund account yet: its branch is chosen (province and city, then the branch), and the buy
        // opens the account first
        AppDriver.click(buy, R.id.rl_fill_branch_bank);
        Intent branchScreen = AppDriver.nextStarted();
        Activity branch = AppDriver.start(branchScreen);
        assertEquals(ChooseBranchBankActivity.class, branch.getClass());
        AppDriver.click(branch, R.id.rl_fill_branch_bank);
        pickInDialog();
        AppDriver.click(branch, R.id.rl_bank_name);
        pickInDialog();
        AppDriver.click(branch, R.id.bt_confirm_finish);
        shadowOf(buy).receiveResult(branchScreen, shadowOf(branch).getResultCode(), shadowOf(branch).getResultIntent());
        assertEquals("招商银行北京分行营业部", ((TextView) buy.findViewById(R.id.tv_selected_province)).getText().toString());
        AppDriver.type(buy, R.id.cet_amount, "500");
        AppDriver.run(200);
        assertTrue(buy.findViewById(R.id.bt_buy).isEnabled());
        AppDriver.click(buy, R.id.bt_buy);
        InputSmsCodeDialog sms = AppDriver.enterSmsCode();
        assertTrue(AppDriver.textOf(sms.getWindow().getDecorView()).contains("开通基金账户"));

        // with the account open, the trade password pays the order with the same code
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);

        // the account is open and the fund bought: the result page shows the amount
        Intent result = AppDriver.nextStarted();
        while (!FundHandleResultActivity.class.getName().equals(result.getComponent().getClassName())) {
            result = AppDriver.nextStarted();
        }
        FundHandleResultActivity page = (FundHandleResultActivity) AppDriver.start(result);
        assertTrue(AppDriver.textOf(page.getWindow().getDecorView()).contains("500.00"));
        // the one code opened the account and paid the order
        assertEquals(null, ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE));
    }

    /** Confirms the first entry of the picker dialog the branch screen shows once its list came. */
    private static void pickInDialog() {
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ChooseBankLocationDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick());
        AppDriver.run(300);
    }

}
