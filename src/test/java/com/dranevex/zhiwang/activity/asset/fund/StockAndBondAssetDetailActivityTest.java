/*
 * Covers the fund combination detail screen. After a 2000-yuan buy, the screen must show each
 * fund's weight, name and value and keep the transfer-record entrance hidden. Its rebalance button
 * leads to the transfer screen, and confirming there with the trade password reaches the result
 * screen. Reopening the detail then shows the new weights and an entrance to the rebalance
 * records. A second test checks that the auto-invest button passes the combination's id to the
 * plan list.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T10: a fund combination's detail shows its funds at their weights; the one-tap rebalance moves them to the
 * target weights with the trade password, and the rebalance shows in its records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class StockAndBondAssetDetailActivityTest {

    /**
     * Product id of the combination. It is both the product bought and the product_id extra the
     * auto-invest button must carry.
     */
    private static final long COMBINATION_ID = 1020;

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void rebalancesTheCombinationAndListsTheRecord() {
        FundAssets.logInWithTradePassword();
        long assetId = FundAssets.buy(COMBINATION_ID, 200000);
        Activity detail = FundAssets.openAssetDetail(assetId, StockAndBondAssetDetailActivity.class);
        String funds = AppDriver.textOf(detail.findViewById(R.id.desc_container));
        // Each row reads as weight, name and value joined by newlines: 60% and 40% of 2000 yuan
        // give 1200.00 and 800.00.
        assertTrue(funds, funds.contains("60%\n稳健债券A\n1200.00") && funds.contains("40%\n成长股票A\n800.00"));
        // Before any rebalance the records entrance is GONE. It is clicked later, so a rebalance
        // must make it appear.
        assertEquals(View.GONE, detail.findViewById(R.id.v_entrance_transfer_record).getVisibility());

        // the rebalance: from 60/40 to 50/50
        detail.findViewById(R.id.bt_confirm_shift).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(FundCombinationTransferActivity.class.getName(), next.getComponent().getClassName());
        Activity transfer = AppDriver.start(next);
        String target = AppDriver.textOf(transfer.findViewById(R.id.target_status_container));
        // At 50%, the bond fund's target is 1000.00 yuan of the 2000.
        assertTrue(target, target.contains("稳健债券A") && target.contains("1000.00元") && target.contains("50%"));
        AppDriver.click(transfer, R.id.btn_transfer);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(FundAssets.TRADE_PASSWORD);
        next = AppDriver.nextStarted();
        assertEquals(FundHandleResultActivity.class.getName(), next.getComponent().getClassName());
        String shown = AppDriver.textOf(AppDriver.start(next).getWindow().getDecorView());
        assertTrue(shown, shown.contains("调仓申请已提交"));

        // the detail now holds 50/50 and leads to the records of the rebalance
        Activity after = FundAssets.openAssetDetail(assetId, StockAndBondAssetDetailActivity.class);
        funds = AppDriver.textOf(after.findViewById(R.id.desc_container));
        assertTrue(funds, funds.contains("50%\n稳健债券A\n1000.00"));
        after.findViewById(R.id.v_entrance_transfer_record).performClick();
        next = AppDriver.nextStarted();
        assertEquals(TransferRecordsActivity.class.getName(), next.getComponent().getClassName());
        Activity records = AppDriver.start(next);
        ListView list = records.findViewById(R.id.listView_transfer_records);
        // The list can hold footer views, so only a count above the footer count proves that a
        // record row arrived.
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getCount() > list.getFooterViewsCount()));
        String record = AppDriver.textOf(list.getAdapter().getView(0, null, list));
        // The record row lists the fund's old 60% weight right after its name, with the new 50%
        // elsewhere in the row.
        assertTrue(record, record.contains("稳健债券A\n60%") && record.contains("50%"));
    }

    @Test
    public void autoInvestButtonOpensThePlans() {
        FundAssets.logInWithTradePassword();
        long assetId = FundAssets.buy(COMBINATION_ID, 200000);
        Activity detail = FundAssets.openAssetDetail(assetId, StockAndBondAssetDetailActivity.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bt_auto_invest).getVisibility());
        detail.findViewById(R.id.bt_auto_invest).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(FundAutoInvestListActivity.class.getName(), next.getComponent().getClassName());
        // getLongExtra returns 0 when the extra is missing, so a missing id fails this check.
        assertEquals(COMBINATION_ID, next.getLongExtra("product_id", 0));
    }
}
