/*
 * Checks a fund bought with the card from the assets tab to its detail. It looks the fund up by
 * asset id in the fund category list and opens its detail screen. It then opens the daily yield
 * list and checks the single day's yield. Finally it switches the dividend mode with the trade
 * password and re-reads the asset to confirm the change was stored.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T9: the fund bought with the card is listed among the fund assets and opens as a fund asset; its daily yield list shows the day's yield at the
 * fund's rate, and the dividend mode is changed with the trade password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FundAssetDetailActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void showsHoldingDailyYieldAndChangesDividendMode() {
        // Buys product 201 for 50000 cents, that is 500.00 yuan, the holding the detail shows.
        long assetId = FundAssets.logInAndBuyFund(50000);
        // the fund is listed in the fund category of the assets, and opens its fund detail from there
        AssetsNormalActivity list = (AssetsNormalActivity) AppDriver.start(AssetsNormalActivity.createIntent(
                RuntimeEnvironment.getApplication(), "fund", "基金", null));
        ListView assets = list.findViewById(R.id.lv_asset_list);
        // A one-element array lets the lambda record the matching row. -1 means the list has not
        // yet loaded the asset.
        int[] row = {-1};
        assertTrue(AppDriver.runUntil(() -> {
            for (int i = 0; assets.getAdapter() != null && i < assets.getAdapter().getCount(); i++) {
                Object item = assets.getAdapter().getItem(i);
                if (item instanceof AssetItemSimpleInfo && ((AssetItemSimpleInfo) item).asset_id == assetId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));
        assets.getAdapter().getView(row[0], null, assets).performClick();
        Intent opened = AppDriver.nextStarted();
        assertEquals(FundAssetDetailActivity.class.getName(), opened.getComponent().getClassName());
        Activity detail = AppDriver.start(opened);
        // The detail loads asynchronously, so the looper is run until the 500.00 shows up.
        assertTrue(AppDriver.runUntil(() -> "500.00".contentEquals(
                ((TextView) detail.findViewById(R.id.tv_last_day_interest_value)).getText())));

        // the daily yield: 500 yuan at 2.60% a year is 0.03 yuan a day, bought today
        detail.findViewById(R.id.view_daily_interest).findViewById(R.id.rl_item_root).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(FundDailyInterestActivity.class.getName(), next.getComponent().getClassName());
        FundDailyInterestActivity daily = (FundDailyInterestActivity) AppDriver.start(next);
        ListView yields = daily.findViewById(R.id.lv_fund_daily_interest);
        assertTrue(AppDriver.runUntil(() -> yields.getAdapter() != null && yields.getAdapter().getCount() > 0));
        // The adapter count includes footer rows, so subtracting them leaves the single day since
        // today's buy.
        assertEquals(1, yields.getAdapter().getCount() - yields.getFooterViewsCount());
        // Rows are KeyValue items, and the value keeps its sign, +0.03.
        assertEquals("+0.03", ((KeyValue) yields.getAdapter().getItem(0)).value);
        // The header total equals the only day's yield.
        assertEquals("0.03", ((TextView) daily.findViewById(R.id.tv_interest)).getText().toString());

        // the dividend mode: from reinvesting to cash, confirmed with the trade password
        detail.findViewById(R.id.view_share_type).findViewById(R.id.rl_item_root).performClick();
        // The dividend screen is started for a result, so it is read from the for-result queue,
        // not with nextStarted.
        Intent modify = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ModifyShareDividendsActivity.class.getName(), modify.getComponent().getClassName());
        ModifyShareDividendsActivity dividends = (ModifyShareDividendsActivity) AppDriver.start(modify);
        ListView modes = dividends.findViewById(R.id.list_share_dividends);
        assertTrue(AppDriver.runUntil(() -> modes.getAdapter() != null && modes.getAdapter().getCount() == 2));
        // The second mode's extra is "1", the mode the fund holds after the buy.
        assertEquals("1", ((KeyValue) modes.getAdapter().getItem(1)).extra);
        // No view is passed, so only position 0 selects the cash mode.
        modes.performItemClick(null, 0, 0);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(FundAssets.TRADE_PASSWORD);
        // The screen finishes itself once the password request succeeds, with RESULT_OK for the
        // detail.
        assertTrue(AppDriver.runUntil(dividends::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(dividends).getResultCode());

        // Re-reading the asset confirms that the first dividend entry's value is now cash.
        JSONObject asset = AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l));
        assertEquals("现金分红", asset.optJSONObject("asset_detail").optJSONArray("share_dividends_list")
                .optJSONObject(0).optString("value"));
    }
}
