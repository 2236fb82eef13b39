package com.dranevex.zhiwang.activity.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.ProductHttper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * B16: on the deposit-plan buy screen the user swaps the preselected coupon for a larger one from
 * the coupon list and keeps the default bonus; the server books the order at the amount less both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class CouponListActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void chosenCouponAndBonusLowerThePaidAmount() {
        ZanQianBaoBuyActivity buy = openBuyScreen();

        // 5000 yuan: the default coupon (20 off from 1000) and the bonus (1 fen a yuan, 15 yuan at most)
        AppDriver.type(buy, R.id.cet_amount, "5000");
        AppDriver.run(200);
        TextView button = buy.findViewById(R.id.bt_buy);
        assertTrue(button.getText().toString(), button.getText().toString().contains("4965.00"));

        // the coupon list offers the deposit plan's two coupons; the user takes 100 off from 5000
        AppDriver.click(buy, R.id.view_select_coupon);
        Intent pick = AppDriver.nextStarted();
        assertEquals(CouponListActivity.class.getName(), pick.getComponent().getClassName());
        Activity list = AppDriver.start(pick);
        ExpandableListView coupons = list.findViewById(R.id.elv_coupon_list);
        assertEquals(2, coupons.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(AppDriver.textOf(coupons.getExpandableListAdapter().getGroupView(0, true, null, coupons)).contains("2张满减券可用"));
        int larger = ((Coupon) coupons.getExpandableListAdapter().getChild(0, 0)).amount == 10000 ? 1 : 2;
        coupons.performItemClick(coupons, larger, 0);
        assertTrue(list.isFinishing());
        shadowOf(buy).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        AppDriver.run(200);
        assertTrue(button.getText().toString(), button.getText().toString().contains("4885.00"));

        // the server books 4885.00 to pay: the SMS dialog and the result page show it
        AppDriver.click(buy, R.id.bt_buy);
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        InputSmsCodeDialog sms = AppDriver.enterSmsCode();
        assertTrue(AppDriver.textOf(sms.getWindow().getDecorView()).contains("4885.00"));
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertTrue(AppDriver.textOf(result.getWindow().getDecorView()).contains("4885.00"));

        // the coupon and the bonus are spent: the next buy offers the smaller coupon and no bonus
        JSONObject again = AppDriver.request(l -> ProductHttper.buyProduct(990, l));
        assertEquals(1, again.optJSONArray("suitable_coupons").length());
        assertFalse(again.toString().contains("满5000减100"));
        assertEquals(0, again.optJSONArray("bonuses").length());
    }

    @Test
    public void couponCountsOnlyFromItsLimitAndCanBeDropped() {
        ZanQianBaoBuyActivity buy = openBuyScreen();
        TextView button = buy.findViewById(R.id.bt_buy);

        // below 1000 yuan the default coupon does not count, and then no actual pay is shown at all
        AppDriver.type(buy, R.id.cet_amount, "800");
        AppDriver.run(200);
        assertFalse(button.getText().toString(), button.getText().toString().contains("实际支付"));
        // from 1000 it takes 20 off, and the bonus 1 fen a yuan: 10 yuan
        AppDriver.type(buy, R.id.cet_amount, "1000");
        AppDriver.run(200);
        assertTrue(button.getText().toString(), button.getText().toString().contains("970.00"));

        // "no coupon" on the coupon list leaves the bonus only
        AppDriver.click(buy, R.id.view_select_coupon);
        Intent pick = AppDriver.nextStarted();
        Activity list = AppDriver.start(pick);
        assertTrue(shadowOf(list).clickMenuItem(R.id.mn_no_use));
        shadowOf(buy).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        AppDriver.run(200);
        assertTrue(button.getText().toString(), button.getText().toString().contains("990.00"));
    }

    /** Logged in with a trade password, starts the buy of the deposit plan that takes coupons and bonuses. */
    private static ZanQianBaoBuyActivity openBuyScreen() {
        AppDriver.logInDemoUser();
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);
        Robolectric.buildActivity(TabContainerActivity.class).setup().get().buyProductById(990, false);
        Intent next = AppDriver.nextStarted();
        assertEquals(ZanQianBaoBuyActivity.class.getName(), next.getComponent().getClassName());
        return (ZanQianBaoBuyActivity) AppDriver.start(next);
    }
}
