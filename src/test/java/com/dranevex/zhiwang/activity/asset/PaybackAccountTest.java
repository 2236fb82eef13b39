package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * T5: on a bought asset's detail the user taps the payback account row, picks the balance instead of the card
 * and confirms; back on the detail, reloaded from the server, the row shows the balance account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class PaybackAccountTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    /** The row of the detail's asset list whose key is the given text. */
    private static View row(Activity detail, String key) {
        ViewGroup rows = detail.findViewById(R.id.ll_asset_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (key.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_key)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + key + " in\n" + AppDriver.textOf(rows));
    }

    @Test
    public void userMovesPaybackToBalance() {
        AppDriver.logInDemoUser();
        Activity detail = AppDriver.buyAndOpenAsset(101, 10000);
        assertEquals(AssetDetailActivity.class, detail.getClass());
        assertTrue(row(detail, "回款账户").performClick());

        Intent next = AppDriver.nextStarted();
        Activity modify = AppDriver.start(next);
        assertEquals(ModifyPaybackAccountActivity.class, modify.getClass());
        modify.findViewById(R.id.rb_top).performClick();   // the balance account
        AppDriver.click(modify, R.id.bt_confirm);
        assertTrue(AppDriver.runUntil(modify::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());

        shadowOf(detail).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(AppDriver.runUntil(() -> AppDriver.textOf(row(detail, "回款账户")).contains("余额账户")));
    }
}
