package com.dranevex.zhiwang.activity.asset.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.asset.PortfolioAssetDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * T8: the user's 500-yuan education plan asks for its transfer (stock funds 60% to 40%, bond funds 30% to 45%,
 * money funds 10% to 15%: 100 yuan moved); the user confirms it, then finds it among the plan's records with
 * its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class EducationTransferTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    private static String shown(Activity activity) {
        return AppDriver.textOf(activity.getWindow().getDecorView());
    }

    /** The clickable view around the view with this id (the strips of the asset detail). */
    private static View clickable(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The texts of the list's rows. */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            text.append(AppDriver.textOf(list.getAdapter().getView(i, null, list)));
        }
        return text.toString();
    }

    @Test
    public void userTransfersPlanAndSeesItInRecords() {
        AppDriver.logInDemoUser();
        AppDriver.buyFromBalance(1001, 50000);
        Activity asset = AppDriver.tapAssetTile("子女教育计划组合");   // the plan's own tile on the assets tab
        assertEquals(PortfolioAssetDetailActivity.class, asset.getClass());
        assertTrue(clickable(asset.findViewById(R.id.tv_notification_text)).performClick());   // 建议调仓
        Activity start = AppDriver.start(AppDriver.nextStarted());
        assertEquals(TransferWarehouseStartActivity.class, start.getClass());
        String preview = shown(start);
        assertTrue(preview, preview.contains("300.00元(60%)") && preview.contains("200.00元(40%)")
                && preview.contains("225.00元(45%)") && preview.contains("调仓金额100.00元"));

        AppDriver.click(start, R.id.btn_confirm_transfer);
        assertTrue(AppDriver.runUntil(() -> "调仓申请已提交，调仓金额100.00元".equals(AppDriver.latestToast())));
        // the app goes back to the asset through the assets tab
        Activity home = AppDriver.start(AppDriver.nextStarted());
        assertEquals(TabContainerActivity.class, home.getClass());
        Activity reloaded = AppDriver.start(AppDriver.nextStarted());
        assertEquals(PortfolioAssetDetailActivity.class, reloaded.getClass());
        assertTrue(shown(reloaded), shown(reloaded).contains("调仓确认中"));

        AppDriver.tapText(reloaded, "交易记录");
        Activity records = AppDriver.start(AppDriver.nextStarted());
        assertEquals(EducationRecordListActivity.class, records.getClass());
        ListView list = records.findViewById(R.id.lv_child_edu_trans_record);
        // newest first: the transfer (100 yuan moved, to be confirmed), then the buy
        assertTrue(AppDriver.runUntil(() -> rows(list).matches("(?s).*调仓.*100\\.00元.*确认中.*买入.*500\\.00元.*")));
        // the "no more records" row at the end does nothing when tapped
        int footer = list.getAdapter().getCount() - 1;
        assertEquals(View.VISIBLE, list.getAdapter().getView(footer, null, list).getVisibility());
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = AppDriver.start(AppDriver.nextStarted());
        assertEquals(TransferWarehouseDetailActivity.class, detail.getClass());
        String moved = rows(detail.findViewById(R.id.lv_transfer_warehouse));
        assertTrue(moved, moved.contains("50.00元(10%)") && moved.contains("75.00元(15%)"));
    }

    /** Opened for one order type, the plan's records list only that type: no buys among the transfers. */
    @Test
    public void recordsOfOneOrderTypeListOnlyThatType() {
        AppDriver.logInDemoUser();
        long assetId = AppDriver.buyFromBalance(1001, 50000);
        Activity records = AppDriver.start(EducationRecordListActivity.createOrderTypeIntent(
                RuntimeEnvironment.getApplication(), assetId, "portfolio_transfer"));
        ListView list = records.findViewById(R.id.lv_child_edu_trans_record);
        AppDriver.run(500);
        assertFalse(rows(list), rows(list).contains("买入"));
    }
}
