/*
 * Checks the suixinbao asset end to end. A demo user buys 500 yuan of suixinbao and 100 yuan of
 * 稳盈30天 from the balance, and then the assets tab is scanned for two category tiles. The 定期理财 tile
 * and its list must count only the 稳盈 asset. The suixinbao tile opens a page showing the holding
 * and yesterday's interest, and from there the redeem screen. That screen enables its button based
 * on the amount, refuses a wrong password, and then, given the right one, shows the result screen.
 * The server finally reports what is left.
 */
package com.dranevex.zhiwang.activity.asset.suixinbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.activity.asset.AssetsNormalActivity;
import com.dranevex.zhiwang.activity.result.ZanqianbaoBuyResultActivity;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T15: the suixinbao asset page, opened from its tile on the assets tab, shows the holding and its daily interest; the user redeems part of it into the
 * balance with the trade password (a wrong password and an amount over the holding are refused).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class SuiXBAssetActivityTest {

    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    private static String text(Activity activity, int id) {
        // Casts without a null check, so the id must exist in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Returns null when the view has no such id, so tiles without a key label are skipped
        // instead of throwing.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void userRedeemsPartOfSuixinbao() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.logInDemoUser();
        // Amounts are in fen, so 50000 is 500 yuan and 10000 is 100 yuan.
        AppDriver.buyFromBalance(1040, 50000);   // 500 of the balance's 1000 yuan
        // The returned asset id is kept to prove later that it is the only row in the 定期理财 list.
        long wenying = AppDriver.buyFromBalance(101, 10000);   // and 100 of 稳盈30天
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);

        // the assets tab's suixinbao tile opens the page
        Activity home = AppDriver.start(new Intent(app, TabContainerActivity.class).putExtra("tab", 4));
        ViewGroup tiles = home.findViewById(R.id.ll_categories);
        // Slot 0 receives the suixinbao tile and slot 1 the 定期理财 tile. The array lets the lambda
        // store what it finds.
        View[] tile = {null, null};
        assertTrue(AppDriver.runUntil(() -> {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                if ("随心宝".equals(text(tiles.getChildAt(i), R.id.tv_left_key))) {
                    tile[0] = tiles.getChildAt(i);
                } else if ("定期理财".equals(text(tiles.getChildAt(i), R.id.tv_left_key))) {
                    tile[1] = tiles.getChildAt(i);
                }
            }
            return tile[0] != null && tile[1] != null;
        }));
        // suixinbao is not one of the 定期理财: its tile, its list's total and its rows hold the 稳盈 only
        assertEquals("100.00", text(tile[1], R.id.tv_right_key));
        // Drains the intents queued by earlier steps, so the next one read belongs to this tile's
        // click.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        tile[1].performClick();
        Activity normal = AppDriver.start(AppDriver.nextStarted());
        assertEquals(AssetsNormalActivity.class, normal.getClass());
        assertEquals("100.00", text(normal, R.id.auto_tv_total_asset_value));
        ListAdapter rows = ((ListView) normal.findViewById(R.id.lv_asset_list)).getAdapter();
        List<Long> listed = new ArrayList<>();
        // Only AssetItemSimpleInfo items are collected, skipping other row types in the adapter,
        // so the check compares asset ids alone.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof AssetItemSimpleInfo) {
                listed.add(((AssetItemSimpleInfo) rows.getItem(i)).asset_id);
            }
        }
        assertEquals(Collections.singletonList(wenying), listed);
        tile[0].performClick();
        Intent next;
        // The tile click may record other intents first, so intents are read until the suixinbao
        // page's intent appears.
        do {
            next = AppDriver.nextStarted();
        } while (!SuiXBAssetActivity.class.getName().equals(next.getComponent().getClassName()));
        Activity asset = AppDriver.start(next);
        // The total is polled because it may not be filled right after the page starts.
        assertTrue(AppDriver.runUntil(() -> "500.00".equals(text(asset, R.id.tv_total_asset_value))));
        // yesterday's interest at 3.65% a year: 500 * 0.0365 / 365
        assertEquals("0.05", text(asset, R.id.tv_value_1));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        AppDriver.click(asset, R.id.btn_redeem);
        Activity redeem = AppDriver.start(AppDriver.nextStarted());
        assertEquals(SuiXBRedeemActivity.class, redeem.getClass());
        Button button = redeem.findViewById(R.id.btn_redeem);
        // 500.01 is one fen over the 500-yuan holding, so the button must be disabled. Typing 200
        // enables it again.
        AppDriver.type(redeem, R.id.et_input, "500.01");
        assertFalse("more than held", button.isEnabled());
        AppDriver.type(redeem, R.id.et_input, "200");
        assertTrue(button.isEnabled());

        AppDriver.click(redeem, R.id.btn_redeem);
        InputTradePasswordDialog password = (InputTradePasswordDialog) ShadowDialog.getLatestDialog();
        String asked = AppDriver.textOf(password.getWindow().getDecorView());
        // The dialog must show the amount as ￥200 before any password is entered.
        assertTrue(asked, asked.contains("￥200"));
        // 000000 differs from the password that was set, so it must end in the 交易密码错误 toast.
        password.passwordInput.setText("000000");
        assertTrue(AppDriver.runUntil(() -> "交易密码错误".equals(AppDriver.latestToast())));
        // A short run follows the toast, so a result screen started late would still fail the null
        // check below.
        AppDriver.run(300);
        assertNull("a refused redeem shows no result", shadowOf(app).getNextStartedActivity());

        // The same dialog is reused, and entering the right password in it must start the result
        // screen.
        password.passwordInput.setText(TRADE_PASSWORD);
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(ZanqianbaoBuyResultActivity.class, result.getClass());
        String shown = AppDriver.textOf(result.getWindow().getDecorView());
        // 200 redeemed into the balance: 1000 - 500 - 100 + 200
        assertTrue(shown, shown.contains("200.00") && shown.contains("600.00"));
        JSONObject left = AppDriver.request(l -> AssetHttper.requestAssetByChannel("suixinbao", l));
        // The 500 yuan held minus the 200 redeemed leaves 300.00 in the channel's response.
        assertTrue(left.toString(), left.toString().contains("\"value\":\"300.00\""));
    }
}
