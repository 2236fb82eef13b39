package com.dranevex.zhiwang.activity.asset.fund;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.Md5Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.api.ApiStandIn;

/** The fund tests' common start: the demo user logged in with a trade password, holding a fund bought with the card. */
final class FundAssets {

    static final String TRADE_PASSWORD = "135790";
    static final long FUND_ID = 201;

    private FundAssets() {
    }

    /** Logs the demo user in and sets the trade password. */
    static void logInWithTradePassword() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
    }

    /** Logs in, sets the trade password and buys the fund for cents with the bound card; returns the new asset id. */
    static long logInAndBuyFund(long cents) {
        logInWithTradePassword();
        return buy(FUND_ID, cents);
    }

    /** Buys the product for cents with the bound card; returns the new asset id. */
    static long buy(long productId, long cents) {
        return buy(productId, cents, 0);
    }

    /** Buys the product for cents with the user's card of that index; returns the new asset id. */
    static long buy(long productId, long cents, int card) {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", String.valueOf(productId));
        params.put("amount", String.valueOf(cents));
        params.put("user_bank_account_id",
                String.valueOf(QxfApplication.getCurrentUser().success_pay_bank_cards[card].user_bank_account_id));
        params.put("trade_password", Md5Util.md5WithSalt(TRADE_PASSWORD));
        JSONObject order = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.paySmsUrl, params, l));
        assertEquals(order.toString(), 0, order.optInt("return_code", -1));
        JSONObject paid = AppDriver.request(l -> ProductHttper.confirmPayment(order.optLong("order_id"),
                order.optString("pay_code"), ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE), "", String.valueOf(cents), "0",
                null, l));
        assertEquals(paid.toString(), 0, paid.optInt("return_code", -1));
        return paid.optLong("asset_id");
    }

    /** Opens the asset's detail the way the assets tab does, and returns the screen it leads to. */
    static Activity openAssetDetail(long assetId) {
        return openAssetDetail(assetId, FundAssetDetailActivity.class);
    }

    /** Opens the asset's detail the way the assets tab does, and returns the screen of that class it leads to. */
    static Activity openAssetDetail(long assetId, Class<? extends Activity> screen) {
        TabContainerActivity home = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent().putExtra("tab", 4)).setup().get();
        ContextUtil.openAssetDetail(home, String.valueOf(assetId));
        Intent next = AppDriver.nextStarted();
        while (!screen.getName().equals(next.getComponent().getClassName())) {
            next = AppDriver.nextStarted();
        }
        return AppDriver.start(next);
    }

    /** Sets a monthly plan for the fund with the card through the stand-in's plan requests (SMS, then set). */
    static void setPlan(long productId, long cents, String day) {
        Map<String, String> send = new HashMap<>();
        send.put("product_id", String.valueOf(productId));
        send.put("amount", String.valueOf(cents));
        send.put("user_bank_account_id",
                String.valueOf(QxfApplication.getCurrentUser().success_pay_bank_cards[0].user_bank_account_id));
        JSONObject order = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.fundAuthCodeSendUrl, send, l));
        String code = ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE);
        Map<String, String> verify = new HashMap<>();
        verify.put("pay_code", order.optString("pay_code"));
        verify.put("verify_code", code);
        assertEquals(0, AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.fundAuthCodeVerifyUrl, verify, l))
                .optInt("return_code", -1));
        Map<String, String> set = new HashMap<>(verify);
        set.put("trade_password", Md5Util.md5WithSalt(TRADE_PASSWORD));
        set.put("amount", String.valueOf(cents));
        set.put("period", "month");
        set.put("period_date", day);
        assertEquals(0, AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.fundAutoInvestDoUrl, set, l))
                .optInt("return_code", -1));
    }
}
