/*
 * Follows a pension plan asset through a pause, a restart and a change of monthly day. A demo user
 * buys the plan through AppDriver, which opens the asset. The asset's title extra leads to the
 * plan detail, whose stop and restart buttons each ask for the trade password. The day is changed
 * on a separate screen through a number picker. That screen reports back by result, so the test
 * delivers the result to the plan screen by hand before checking the new day.
 */
package com.dranevex.zhiwang.activity.asset.pension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.ModifyInvestMonthDateActivity;
import com.dranevex.zhiwang.activity.asset.PensionPlanDetailActivity;
import com.dranevex.zhiwang.activity.asset.PortfolioAssetDetailActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.CustomNumberPicker;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T7: a pension plan saving 500 yuan a month has its first month bought; from the asset the user opens the
 * plan's detail, pauses the plan, restarts it and moves its monthly day from the 8th to the 15th.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class PortfolioPlanAssetTest {

    /**
     * This password is passed to the purchase helper and typed into each password dialog, so both
     * uses must share this one value.
     */
    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    private static String shown(Activity activity) {
        // Returns all text in the activity's window, so assertions don't depend on which view
        // holds a value.
        return AppDriver.textOf(activity.getWindow().getDecorView());
    }

    private static void enterTradePassword() {
        // Polls for a password dialog that is also showing, so a dialog already dismissed in an
        // earlier step is not used. Setting the text is then the whole submission.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
    }

    @Test
    public void userPausesRestartsAndMovesPlanDay() {
        AppDriver.logInDemoUser();
        // the plan asset has its own tile on the assets tab
        Activity asset = AppDriver.buyPensionPlanAndOpenAsset(TRADE_PASSWORD);
        assertEquals(PortfolioAssetDetailActivity.class, asset.getClass());
        AppDriver.click(asset, R.id.title_extra);   // 查看计划
        Activity plan = AppDriver.start(AppDriver.nextStarted());
        assertEquals(PensionPlanDetailActivity.class, plan.getClass());
        // 500.00元 is the monthly amount and 每月8日 the starting day.
        assertTrue(shown(plan), shown(plan).contains("500.00元") && shown(plan).contains("每月8日"));

        AppDriver.click(plan, R.id.btn_stop);
        enterTradePassword();
        // Each state change is polled for, because the text changes only after the password step
        // completes.
        assertTrue(AppDriver.runUntil(() -> shown(plan).contains("已暂停")));
        AppDriver.click(plan, R.id.restart_btn);
        enterTradePassword();
        assertTrue(AppDriver.runUntil(() -> shown(plan).contains("进行中")));

        // the day row opens the date screen; the 15th is picked and confirmed with the trade password
        assertTrue(((android.view.ViewGroup) plan.findViewById(R.id.ll_plan)).getChildAt(1).performClick());
        Intent dateScreen = AppDriver.nextStarted();
        Activity modify = AppDriver.start(dateScreen);
        assertEquals(ModifyInvestMonthDateActivity.class, modify.getClass());
        AppDriver.click(modify, R.id.content);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((CustomNumberPicker) picker.findViewById(R.id.fund_auto_invest_period_picker)).setValue(14);
        assertTrue(picker.findViewById(R.id.fund_auto_invest_period_action_confirm).performClick());
        AppDriver.click(modify, R.id.btn_ok);
        enterTradePassword();
        assertTrue(AppDriver.runUntil(modify::isFinishing));
        // Robolectric does not pass results between activities on its own. The RESULT_OK is
        // delivered to the plan screen by hand, matched to the intent that started the date
        // screen.
        shadowOf(plan).receiveResult(dateScreen, Activity.RESULT_OK, null);
        assertTrue(AppDriver.runUntil(() -> shown(plan).contains("每月15日")));
    }
}
