/*
 * Checks that a fund bought today shows on its asset detail as one order waiting for confirmation.
 * Each test starts fresh, logs in and buys the fund for 50000 cents, then opens the fund detail as
 * the assets tab does. One test opens the waiting list by clicking the entrance's first child, the
 * other by tapping its text and then a row.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * T14: the fund bought today waits for the fund's confirmation; the detail counts the waiting orders and its
 * entry lists them; a tap on a row opens its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class AssetToBeConfirmedActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void listsTheBuyWaitingForConfirmation() {
        // 50000 cents is 500.00 yuan, the amount in the waiting row.
        long assetId = FundAssets.logInAndBuyFund(50000);
        Activity detail = FundAssets.openAssetDetail(assetId);
        ViewGroup entrance = detail.findViewById(R.id.entrance_asset_tobe_confirm);
        // The entrance is filled once the detail's data arrives, so the looper is run until it has
        // children.
        assertTrue(AppDriver.runUntil(() -> entrance.getChildCount() > 0));
        // The trailing newline comes from how the collected text joins its views.
        assertEquals("1笔交易待确认\n", AppDriver.textOf(entrance));

        // Clicking the entrance's first child opens the waiting list.
        entrance.getChildAt(0).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(AssetToBeConfirmedActivity.class.getName(), next.getComponent().getClassName());
        String shown = AppDriver.textOf(AppDriver.start(next).findViewById(R.id.rcv_content));
        assertTrue(shown, shown.contains("货币基金A") && shown.contains("买入500.00元确认中"));
    }

    @Test
    public void tapOnTheRowOpensItsPage() {
        long assetId = FundAssets.logInAndBuyFund(50000);
        Activity detail = FundAssets.openAssetDetail(assetId);
        AppDriver.tapText(detail, "1笔交易待确认");
        Activity list = AppDriver.start(AppDriver.nextStarted());
        // The row is found by its fund name. Tapping it starts a web page, not a native screen.
        AppDriver.tapText(list, "货币基金A");
        Intent page = AppDriver.nextStarted();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // Only the page path prefix is checked, since the order id is appended after it.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("/page/fund_order_"));
    }
}
