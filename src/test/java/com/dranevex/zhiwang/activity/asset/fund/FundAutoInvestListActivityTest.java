/*
 * Drives the fund auto-invest screens end to end under Robolectric. A fund is bought, a monthly
 * plan is set through FundAssets, and each screen is reached by clicking its real button and then
 * starting the intent that click recorded. The first test walks from the asset detail to the plan
 * list and then the plan detail. It stops the plan behind the trade password dialog and checks
 * that the assets screen's plan tab leads to the stopped-plan list. The second test opens the
 * assets screen directly on the plan tab.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T12: a fund holder with a monthly plan opens it from the fund's detail through the plan list, stops it with
 * the trade password, and finds it among the stopped plans from the fund assets' plan tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FundAutoInvestListActivityTest {

    @Before
    public void setUp() {
        // JUnit runs this before each test, so every test starts through the same reset instead of
        // carrying over an earlier test's login, purchase or plan.
        AppDriver.freshStart();
    }

    @Test
    public void listsAndStopsThePlan() {
        long assetId = FundAssets.logInAndBuyFund(50000);
        // Amounts are in fen, so 30000 is the 300.00元 the plan detail shows. The day "8" is
        // rendered as 每月8日 in the list row.
        FundAssets.setPlan(FundAssets.FUND_ID, 30000, "8");
        Activity detail = FundAssets.openAssetDetail(assetId);
        AppDriver.click(detail, R.id.bt_auto_invest);
        // Under Robolectric a click only records the started intent. The test reads that intent,
        // asserts its target class, and starts the activity itself.
        Intent next = AppDriver.nextStarted();
        assertEquals(FundAutoInvestListActivity.class.getName(), next.getComponent().getClassName());
        FundAutoInvestListActivity list = (FundAutoInvestListActivity) AppDriver.start(next);
        ListView plans = list.findViewById(R.id.rv_auto_invest_list);
        // The adapter may not be set right after start, so the test polls for it. Exactly one row
        // is expected because only one plan was set.
        assertTrue(AppDriver.runUntil(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 1));
        // With a null convertView, getView builds a fresh row, and the test searches that row's
        // text for the plan's day.
        View row = plans.getAdapter().getView(0, null, plans);
        assertTrue(AppDriver.textOf(row).contains("每月8日"));

        row.performClick();
        next = AppDriver.nextStarted();
        assertEquals(FundAutoInvestPlanDetailActivity.class.getName(), next.getComponent().getClassName());
        FundAutoInvestPlanDetailActivity plan = (FundAutoInvestPlanDetailActivity) AppDriver.start(next);
        TextView state = plan.findViewById(R.id.tv_state);
        assertEquals("进行中", state.getText().toString());
        assertTrue(((TextView) plan.findViewById(R.id.tv_amount)).getText().toString().contains("300.00元"));

        // stopping asks for the trade password; the plan then shows as stopped and can be restarted
        LinearLayout buttons = plan.findViewById(R.id.ll_buttons);
        // The stop button is found by its tag inside ll_buttons, not by id. After the stop, the
        // same container must hold a button tagged "restart".
        buttons.findViewWithTag("end").performClick();
        // The password is submitted only by setting the field's text; no confirm click follows.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(FundAssets.TRADE_PASSWORD);
        // This is the same state view read before the stop, so the plan detail must update in
        // place to 已终止.
        assertTrue(AppDriver.runUntil(() -> "已终止".contentEquals(state.getText())));
        assertTrue(buttons.findViewWithTag("restart") != null);

        // the fund assets' plan tab leads to the stopped plans
        Activity funds = AppDriver.start(AssetsNormalActivity.createIntent(plan, "fund", "基金", null));
        // The tip is checked for null before its visibility and text, because it is looked up
        // again on every poll after the tab switch.
        AppDriver.click(funds, R.id.rl_tab2);
        assertTrue(AppDriver.runUntil(() -> funds.findViewById(R.id.tv_fund_auto_invest_tip) != null
                && funds.findViewById(R.id.tv_fund_auto_invest_tip).getVisibility() == View.VISIBLE
                && ((TextView) funds.findViewById(R.id.tv_fund_auto_invest_tip)).getText().toString().contains("已终止")));
        // Drains every intent still queued from earlier clicks, so the nextStarted after the tip
        // click returns that click's intent.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens started before
        }
        AppDriver.click(funds, R.id.tv_fund_auto_invest_tip);
        next = AppDriver.nextStarted();
        assertEquals(FundAutoInvestStopListActivity.class.getName(), next.getComponent().getClassName());
        // Searches the whole window's text. The message argument prints that text if the assertion
        // fails.
        String stopped = AppDriver.textOf(AppDriver.start(next).getWindow().getDecorView());
        assertTrue(stopped, stopped.contains("货币基金A") && stopped.contains("已终止"));
    }

    @Test
    public void fundAssetsOpenedOnThePlanTabListThePlan() {
        FundAssets.logInAndBuyFund(50000);
        FundAssets.setPlan(FundAssets.FUND_ID, 30000, "8");
        // opened on the plan tab, as the assets link of a notification does, with no record kept yet
        Activity funds = AppDriver.start(AssetsNormalActivity.createIntent(RuntimeEnvironment.getApplication(),
                "fund", "基金", null, "auto_invest"));
        ListView list = funds.findViewById(R.id.lv_asset_list);
        assertTrue(AppDriver.textOf(list), AppDriver.runUntil(() -> AppDriver.textOf(list).contains("每月8日")));
    }
}
