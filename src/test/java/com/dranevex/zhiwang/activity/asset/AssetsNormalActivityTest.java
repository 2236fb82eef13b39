package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemRecord;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.util.GsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * T2/T3: after a buy, the asset list of its category shows the asset, and tapping it opens its detail with
 * that asset.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsNormalActivityTest {

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }

    @Test
    public void aBoughtAssetIsListedAndOpensItsDetail() throws Exception {
        AppDriver.logInDemoUser();
        long assetId = AppDriver.buyFromBalance(101, 10000);
        long transferId = AppDriver.buyFromBalance(303, 90000);
        // the balance is spent: 1000 of 月息通12个月 paid by the card
        long monthlyId = AppDriver.buyFromBalance(1002, 100000, "pay_account", "bank_card", "user_bank_account_id",
                String.valueOf(QxfApplication.getCurrentUser().success_pay_bank_cards[0].user_bank_account_id));
        AssetsNormalActivity list = Robolectric.buildActivity(AssetsNormalActivity.class,
                AssetsNormalActivity.createIntent(RuntimeEnvironment.getApplication(), "normal", "定期理财", null)).setup().get();
        ListView listView = list.findViewById(R.id.lv_asset_list);

        Intent started = tapRow(list, listView, assetId);
        AssetItemRecord record = GsonUtil.fromJson(started.getStringExtra("financing_record"), AssetItemRecord.class);
        assertEquals(assetId, record.asset_id);
        Robolectric.buildActivity(AssetDetailActivity.class, started).setup();

        // a bought transfer's row opens its detail too, with its own amount and expected interest
        AssetDetailActivity transfer = Robolectric.buildActivity(AssetDetailActivity.class, tapRow(list, listView, transferId)).setup().get();
        assertEquals("转让专区001", transfer.getToolbarTitleText().toString());
        String shown = AppDriver.textOf(transfer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("900.00") && shown.contains("7.69"));

        // so does a 月息通 row, with its amount, expected interest and the due date a year ahead
        AssetDetailActivity monthly = Robolectric.buildActivity(AssetDetailActivity.class, tapRow(list, listView, monthlyId)).setup().get();
        assertEquals("月息通12个月", monthly.getToolbarTitleText().toString());
        shown = AppDriver.textOf(monthly.getWindow().getDecorView());
        assertTrue(shown, shown.contains("1000.00") && shown.contains("70.00")
                && shown.contains(java.time.LocalDate.now().plusDays(365).toString()));
    }

    /** Taps the list's row of the asset once listed, and gives the asset detail screen the app starts for it. */
    private static Intent tapRow(AssetsNormalActivity list, ListView listView, long assetId) {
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

        listView.getAdapter().getView(row[0], null, listView).performClick();
        Intent[] started = {null};
        assertTrue(AppDriver.runUntil(() -> (started[0] = shadowOf(list).peekNextStartedActivity()) != null));
        shadowOf(list).getNextStartedActivity();
        assertEquals(AssetDetailActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
