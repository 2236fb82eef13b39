package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * T16: the deposit plan's first deposit, opened from the asset list, shows the plan's months (the first deposited,
 * the second to deposit) and its totals; a deposited month opens its record; its button starts the buy of the next
 * month for this asset. Once due, the month is paid back and listed under its plan among the paid-back assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class ZanQianBaoAssetTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void planAssetShowsItsMonthsAndLeadsToTheNextDeposit() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.logInDemoUser();
        long assetId = AppDriver.buyFromBalance(302, 100000);
        AppDriver.setDemoTradePassword("135790");

        Activity list = AppDriver.start(AssetsNormalActivity.createIntent(app, "normal", "定期理财", null));
        ListView listView = list.findViewById(R.id.lv_asset_list);
        int[] row = {-1};
        assertTrue(AppDriver.runUntil(() -> {
            ListAdapter adapter = listView.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof AssetItemSimpleInfo && ((AssetItemSimpleInfo) item).asset_id == assetId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        listView.getAdapter().getView(row[0], null, listView).performClick();
        Activity plan = AppDriver.start(AppDriver.nextStarted());
        assertEquals(ZQBAssetDetailActivity.class, plan.getClass());
        assertEquals("1000.00", ((TextView) plan.findViewById(R.id.tv_head_medium)).getText().toString());
        // six months: the first deposited, the second due, the rest later
        ViewGroup months = plan.findViewById(R.id.ll_container);
        assertEquals(6, months.getChildCount());
        assertEquals("已存入1000.00元", ((TextView) months.getChildAt(0).findViewById(R.id.tv_status_desc)).getText().toString());
        assertEquals("待存入", ((TextView) months.getChildAt(1).findViewById(R.id.tv_status_desc)).getText().toString());
        // the plan's expected interest: 1000 at 5% for 180 days
        String shown = AppDriver.textOf(plan.getWindow().getDecorView());
        assertTrue(shown, shown.contains("24.65") && shown.contains("1/6"));

        // the deposited month opens its record, with its detail rows
        assertTrue(months.getChildAt(0).performClick());
        Activity month = AppDriver.start(AppDriver.nextStarted());
        assertEquals(AssetDetailActivity.class, month.getClass());
        String record = AppDriver.textOf(month.getWindow().getDecorView());
        assertTrue(record, record.contains("到期日") && record.contains("24.65元"));

        Button next = plan.findViewById(R.id.bt_buy);
        assertEquals("存入第2期", next.getText().toString());
        assertTrue(next.isEnabled());
        AppDriver.click(plan, R.id.bt_buy);
        Intent buy = AppDriver.nextStarted();
        assertEquals("com.dranevex.zhiwang.activity.buy.ZanQianBaoBuyActivity", buy.getComponent().getClassName());
        assertEquals(assetId, buy.getLongExtra("asset_id", 0));

        // once the month is due it is paid back: the paid-back list holds the plan, whose row lists its months
        System.setProperty("stubs.today", java.time.LocalDate.now().plusDays(180).toString());
        try {
            Activity paidBack = AppDriver.start(new Intent(app, PaybackAssetsActivity.class));
            AppDriver.tapText(paidBack, "已回款1期");
            Activity paybacks = AppDriver.start(AppDriver.nextStarted());
            assertEquals(ZQBPaybackDetailListActivity.class, paybacks.getClass());
            String shownMonths = AppDriver.textOf(paybacks.getWindow().getDecorView());
            assertTrue(shownMonths, shownMonths.contains(java.time.LocalDate.now().toString()));
        } finally {
            System.clearProperty("stubs.today");
        }
    }
}
