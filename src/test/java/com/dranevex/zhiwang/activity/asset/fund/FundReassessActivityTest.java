/*
 * Checks the fund risk reassessment path. The user's risk test is submitted through CommonHttper
 * and two plans are created, one for a stock fund and one for the money fund. The fund tab of the
 * main container must then show a reassessment row, which leads to the reassessment screen listing
 * only the stock fund's plan. Stopping passes through a confirm dialog, the trade password and a
 * result screen. The server's termination list is read last to prove that only the stock fund's
 * plan stopped.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.ProductListFragment;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.CommonHttper;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T13: after a risk test rates the user conservative, the fund list offers the reassessment, which lists the plan
 * of a stock fund (not the money fund's) and stops it with the trade password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FundReassessActivityTest {

    /**
     * Product id of the stock fund, named 成长股票A in the assertions. Its plan is the only one
     * expected to be listed and stopped.
     */
    private static final long STOCK_FUND_ID = 923;

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void stopsThePlanAboveTheUsersRiskLevel() {
        FundAssets.logInWithTradePassword();
        // A return_code of 0 marks the submission as accepted. optInt falls back to -1 when the
        // key is absent, so a missing code fails instead of passing as 0.
        assertEquals(0, AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.userRiskTestSubmitUrl,
                Collections.singletonMap("answers", "0,0,0"), l)).optInt("return_code", -1));
        FundAssets.setPlan(STOCK_FUND_ID, 50000, "15");
        FundAssets.setPlan(FundAssets.FUND_ID, 30000, "8");

        // the fund list offers the reassessment while a plan is riskier than the user's level
        TabContainerActivity funds = Robolectric.buildActivity(TabContainerActivity.class, new Intent().putExtra("tab", 3)).setup().get();
        // A one-slot array lets the lambda below store the row it finds, because a lambda can only
        // capture effectively final locals.
        android.view.View[] entrance = new android.view.View[1];
        assertTrue(AppDriver.runUntil(() -> {
            // Every attached fragment is scanned, but only a ProductListFragment with a view is
            // searched. The loop condition stops early while the list or its adapter is still
            // missing.
            for (Fragment fragment : funds.getSupportFragmentManager().getFragments()) {
                ListView list = fragment instanceof ProductListFragment && fragment.getView() != null
                        ? fragment.getView().findViewById(R.id.pinned_list_view) : null;
                for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    android.view.View row = list.getAdapter().getView(i, null, list);
                    if (AppDriver.textOf(row).contains("基金风险再评估")) {
                        entrance[0] = row;
                    }
                }
            }
            return entrance[0] != null;
        }));
        assertTrue(entrance[0].performClick());
        Intent opened = AppDriver.nextStarted();
        // Clicking the row may record other intents first, so intents are skipped until the
        // reassessment screen's intent appears.
        while (!FundReassessActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = AppDriver.nextStarted();
        }
        FundReassessActivity reassess = (FundReassessActivity) AppDriver.start(opened);
        ListView plans = reassess.findViewById(R.id.list_auto_invest_product);
        assertTrue(AppDriver.runUntil(() -> plans.getAdapter() != null && plans.getAdapter().getCount() > 0));
        // The poll waits for any rows, then exactly one is asserted, so a listed money fund plan
        // fails this check.
        assertEquals(1, plans.getAdapter().getCount());
        assertTrue(AppDriver.textOf(plans.getAdapter().getView(0, null, plans)).contains("成长股票A"));

        AppDriver.click(reassess, R.id.btn_stop);
        // Stop first shows an AlertDialog, and only its positive button leads on to the password
        // dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(FundAssets.TRADE_PASSWORD);
        Intent next = AppDriver.nextStarted();
        assertEquals(FundReassessResultActivity.class.getName(), next.getComponent().getClassName());
        FundReassessResultActivity result = (FundReassessResultActivity) AppDriver.start(next);
        assertEquals("已终止1个定投计划", ((TextView) result.findViewById(R.id.tv_result_hint)).getText().toString());

        // only the stock fund's plan stopped
        JSONArray stopped = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.fundAutoInvestTerminationUrl,
                new HashMap<>(), l)).optJSONArray("plans");
        assertEquals(1, stopped.length());
        assertEquals(STOCK_FUND_ID, stopped.optJSONObject(0).optLong("product_id"));
    }
}
