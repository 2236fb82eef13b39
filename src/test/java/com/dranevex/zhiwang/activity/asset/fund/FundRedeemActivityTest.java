/*
 * Exercises fund redemption from the asset detail screen in two forms. In the first, a second card
 * is bound and the same fund is bought once on each card. Redeeming then passes through a card
 * chooser, refuses an amount above the chosen card's share with a toast, and redeems part of that
 * share; the server amounts of both assets are checked afterwards. In the second, a fund
 * combination opened in StockAndBondAssetDetailActivity is redeemed by percent, and both the
 * screen's hint and the server amount follow from that percent.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.ChooseArrivedBankcardActivity;
import com.dranevex.zhiwang.activity.result.FundHandleResultActivity;
import com.dranevex.zhiwang.activity.result.FundRedeemSuccessActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.BankCardHttper;
import com.dranevex.zhiwang.util.GsonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiStandIn;

/**
 * T11: a fund bought with two cards is redeemed from its detail: the user picks the card the money goes back
 * to, and part of that card's share is redeemed; more than the share is refused. A fund combination is
 * redeemed by percent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class FundRedeemActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void redeemsPartOfTheShareOnTheChosenCard() {
        FundAssets.logInWithTradePassword();
        // Binding the second card returns the updated user. That user is set as current so the
        // later purchases and the card chooser work with both cards.
        JSONObject bound = AppDriver.request(l -> BankCardHttper.bindBankCard(String.valueOf(FundAssets.FUND_ID),
                "6222020000005678", 2, ApiStandIn.DEMO_PHONE, null, null, l));
        QxfApplication.setCurrentUser(GsonUtil.fromJson(bound.optString("user"), User.class));
        // Amounts are in fen, and the third argument selects the paying card. Card 0 pays 500 yuan
        // and card 1 pays 300 yuan, and card 1 is the one the redeem later picks.
        long first = FundAssets.buy(FundAssets.FUND_ID, 50000, 0);
        long second = FundAssets.buy(FundAssets.FUND_ID, 30000, 1);

        // the fund is held on two cards: the redeem asks which card the money goes back to
        Activity detail = FundAssets.openAssetDetail(first);
        // 800.00 is the sum of both purchases, 500 + 300 yuan, even though the detail was opened
        // with the first asset's id.
        assertEquals("800.00", ((TextView) detail.findViewById(R.id.tv_last_day_interest_value)).getText().toString());
        AppDriver.click(detail, R.id.bt_redeem);
        Intent next = AppDriver.nextStarted();
        assertEquals(ChooseArrivedBankcardActivity.class.getName(), next.getComponent().getClassName());
        Activity choose = AppDriver.start(next);
        ListView cards = choose.findViewById(R.id.list_view);
        // There is one row per card, and index 1 shows the newly bound card by bank name and last
        // four digits.
        assertEquals(2, cards.getAdapter().getCount());
        assertTrue(AppDriver.textOf(cards.getAdapter().getView(1, null, cards)).contains("工商银行(尾号5678)"));
        // Simulates a tap on the second row with position 1 and id 1; the view argument is passed
        // as null.
        cards.performItemClick(null, 1, 1);
        next = AppDriver.nextStarted();
        assertEquals(FundRedeemActivity.class.getName(), next.getComponent().getClassName());
        FundRedeemActivity redeem = (FundRedeemActivity) AppDriver.start(next);
        assertEquals("工商银行(尾号5678)", ((TextView) redeem.findViewById(R.id.tv_card_value)).getText().toString());

        // more than that card's share is refused on the screen
        AppDriver.type(redeem, R.id.tv_redeem_amount, "300.01");
        AppDriver.click(redeem, R.id.bt_confirm);
        // The refusal is detected only as the latest toast matching the redeem_too_more string.
        assertEquals(redeem.getString(R.string.redeem_too_more), AppDriver.latestToast());

        // 200 of its 300 yuan go back to that card with the trade password
        AppDriver.type(redeem, R.id.tv_redeem_amount, "200");
        AppDriver.click(redeem, R.id.bt_confirm);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(FundAssets.TRADE_PASSWORD);
        Intent result = AppDriver.nextStarted();
        assertEquals(FundRedeemSuccessActivity.class.getName(), result.getComponent().getClassName());
        String shown = AppDriver.textOf(AppDriver.start(result).getWindow().getDecorView());
        assertTrue(shown, shown.contains("200.00元") && shown.contains("工商银行(尾号5678)"));

        // The second asset started at 30000 fen, so redeeming 200 yuan leaves 30000 - 20000 =
        // 10000. The first asset, on the other card, stays at 50000.
        assertEquals(10000, AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(second), l))
                .optJSONObject("asset_detail").optLong("amount"));
        assertEquals(50000, AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(first), l))
                .optJSONObject("asset_detail").optLong("amount"));
    }

    @Test
    public void redeemsAPortionOfAFundCombination() {
        FundAssets.logInWithTradePassword();
        // 1020 is the combination's product id, bought for 2000 yuan. This buy overload takes no
        // card argument.
        long assetId = FundAssets.buy(1020, 200000);
        Activity detail = FundAssets.openAssetDetail(assetId, StockAndBondAssetDetailActivity.class);
        AppDriver.click(detail, R.id.bt_redeem);
        Intent next = AppDriver.nextStarted();
        assertEquals(FundRedeemActivity.class.getName(), next.getComponent().getClassName());
        FundRedeemActivity redeem = (FundRedeemActivity) AppDriver.start(next);

        // a combination is redeemed by percent: 30% of 2000 yuan is about 600 yuan
        AppDriver.type(redeem, R.id.tv_redeem_amount, "30");
        assertEquals("约合600.00元", ((TextView) redeem.findViewById(R.id.tv_amount_hint)).getText().toString());
        AppDriver.click(redeem, R.id.bt_confirm);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(FundAssets.TRADE_PASSWORD);
        next = AppDriver.nextStarted();
        assertEquals(FundHandleResultActivity.class.getName(), next.getComponent().getClassName());
        String shown = AppDriver.textOf(AppDriver.start(next).getWindow().getDecorView());
        assertTrue(shown, shown.contains("30%，约600.00元"));
        // 200000 fen less 30%, which is 60000, leaves 140000 on the server.
        assertEquals(140000, AppDriver.request(l -> AssetHttper.requestAssetNormal(String.valueOf(assetId), l))
                .optJSONObject("asset_detail").optLong("amount"));
    }
}
