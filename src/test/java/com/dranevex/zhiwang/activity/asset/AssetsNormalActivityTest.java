package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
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
        AssetsNormalActivity list = Robolectric.buildActivity(AssetsNormalActivity.class,
                AssetsNormalActivity.createIntent(RuntimeEnvironment.getApplication(), "normal", "定期理财", null)).setup().get();
        ListView listView = list.findViewById(R.id.lv_asset_list);

        Intent started = tapRow(list, listView, assetId);
        AssetItemRecord record = GsonUtil.fromJson2(started.getStringExtra("financing_record"), AssetItemRecord.class);
        assertEquals(assetId, record.asset_id);
        Robolectric.buildActivity(AssetDetailActivity.class, started).setup();

        // a bought transfer's row opens its detail too, with its own amount and expected interest
        AssetDetailActivity transfer = Robolectric.buildActivity(AssetDetailActivity.class, tapRow(list, listView, transferId)).setup().get();
        assertEquals("转让专区001", transfer.getToolbarTitleText().toString());
        String shown = AppDriver.textOf(transfer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("900.00") && shown.contains("7.69"));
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
