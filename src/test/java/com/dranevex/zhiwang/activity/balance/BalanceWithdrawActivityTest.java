/*
 * Checks the withdraw screen's amount limit by fetching the withdraw info from the server for the
 * demo user and starting BalanceWithdrawActivity with it, as an intent extra. The test reads the
 * total back from that same extra, so the test and the screen use one figure. It then types
 * amounts around the total. Confirming the largest allowed amount opens the trade-password dialog,
 * whose text is checked for the amount.
 */
package com.dranevex.zhiwang.activity.balance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * T22: the withdraw screen, given the server's withdraw info, takes an amount up to the withdrawable
 * balance and refuses one above it.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceWithdrawActivityTest {

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }



    @Test
    public void aWithdrawalAboveTheBalanceIsRefused() throws Exception {
        AppDriver.logInDemoUser();
        // the server's withdraw info, handed to the screen as BaseActivity.startWithdraw does
        JSONObject[] valid = {null};
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(QxfApplication.getCurrentUser().user_id));
        CommonHttper.requestWithParams(URLConfig.validWithdrawUrl, params, new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                valid[0] = json;
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        assertTrue(AppDriver.runUntil(() -> valid[0] != null));
        // Missing keys fall back to an empty info string and to false for need_trusteeship.
        Intent[] started = {new Intent(RuntimeEnvironment.getApplication(), BalanceWithdrawActivity.class)
                .putExtra("balance_withdraw_data", valid[0].optString("withdraw_info", ""))
                .putExtra("need_trusteeship", valid[0].optBoolean("need_trusteeship", false))};
        BalanceWithdrawActivity withdraw = Robolectric.buildActivity(BalanceWithdrawActivity.class, started[0]).setup().get();
        ProductAmountElementView input = withdraw.findViewById(R.id.v_balance_withdraw_input);
        View confirm = withdraw.findViewById(R.id.balance_withdraw_btn_confirm);
        assertNotNull(input);
        KeyValue[] info = GsonUtil.fromJson(started[0].getStringExtra("balance_withdraw_data"), KeyValue[].class);
        // BigDecimal keeps the cent exact: a total of 700.00 gives 700.01 for the refused case,
        // with no binary rounding.
        BigDecimal balance = new BigDecimal(KeyValueUtil.findById(info, "total_amount").value);
        // toPlainString keeps the amount in plain digits, never in exponent form such as 1E+3.
        input.setInputAmount(balance.add(new BigDecimal("0.01")).toPlainString());
        // One cent over the total must disable confirm, and the exact total must enable it again.
        assertFalse(confirm.isEnabled());
        input.setInputAmount(balance.toPlainString());
        assertTrue(confirm.isEnabled());
        // the password dialog names the amount withdrawn
        confirm.performClick();
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        String asked = AppDriver.textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog text is passed as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(asked, asked.contains(balance.toPlainString()));
    }
}
