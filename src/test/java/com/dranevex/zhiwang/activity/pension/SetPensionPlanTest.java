/*
 * Drives the trial pension plan from an in-app link through to the first purchase, and checks the
 * result screen's home button. The first test logs in and sets the trade password. It then drains
 * the intents the log-in started and follows the setup screen's SMS and password steps to
 * SetPensionPlanResultActivity and on to BuyPortfolioPlanActivity, checking the amount each screen
 * carries. The second test starts the result screen directly and checks where home leads. setUp
 * calls freshStart before each test.
 */
package com.dranevex.zhiwang.activity.pension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.buy.BuyPortfolioPlanActivity;
import com.dranevex.zhiwang.activity.buy.SetPensionPlanActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.util.UrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * B12: the in-app link "pension_trial_version" starts a trial retirement plan; the user sets it up (a fund
 * account opened on the card with an SMS code, the recommended pay day, the trade password) and goes on to buy
 * its first month at the plan's amount.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class SetPensionPlanTest {

    /**
     * Set as the demo user's trade password and then typed into the password dialog, so the two
     * uses must agree.
     */
    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void userSetsUpTrialPensionPlan() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        CoverActivity host = (CoverActivity) AppDriver.start(CoverActivity.createIntent(RuntimeEnvironment.getApplication(), "t", "c"));
        // Empties the queue of started activities, so the next intent read is the one that the
        // link starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the log-in started
        }
        UrlUtil.handleUrl(host, "zhiwang://app?callback=pension_trial_version");
        Activity setUp = AppDriver.start(AppDriver.nextStarted());
        assertEquals(SetPensionPlanActivity.class, setUp.getClass());

        AppDriver.click(setUp, R.id.btn_invest);
        // The trade password dialog is awaited only after the SMS code step of the fund account
        // has been entered.
        AppDriver.enterSmsCode();
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);

        // the trial plan saves 1000 yuan on the 8th, the recommended day
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(SetPensionPlanResultActivity.class, result.getClass());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("每月8日 1000.00元"));
        // The buttons sit in the first child of ll_btn. performClick returns true only when a
        // click listener is set, so the assert also checks that the first button is wired.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) result.findViewById(R.id.ll_btn)).getChildAt(0);
        assertEquals("立即投入首月", ((Button) buttons.getChildAt(0)).getText().toString());
        assertTrue(buttons.getChildAt(0).performClick());
        Activity buy = AppDriver.start(AppDriver.nextStarted());
        assertEquals(BuyPortfolioPlanActivity.class, buy.getClass());
        // The buy screen's amount field must hold the plan's 1000, written with two decimals.
        assertEquals("1000.00", ((EditText) buy.findViewById(R.id.edt_input_amount)).getText().toString());
    }

    @Test
    public void homeOnAResultWithoutActionsGoesToTheAssetTab() {
        // Starts the result screen with null and three zeros, a result without actions. Its home
        // item must then start TabContainerActivity on tab 4.
        Activity result = AppDriver.start(SetPensionPlanResultActivity.createIntent(
                RuntimeEnvironment.getApplication(), null, 0, 0, 0));
        assertTrue(shadowOf(result).clickMenuItem(android.R.id.home));
        Intent next = AppDriver.nextStarted();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("tab", -1));
    }
}
