/*
 * Logs in the demo user, buys 300.00 of product 1041 from the balance and pays it back through the
 * jiejiegao page and the trade password dialog. It then reopens the page to check that the holding
 * total is zero and that one asset is counted as paid back. Finally it follows the list's footer
 * to the paid-back assets, which show the principal and today's date. The test polls with runUntil
 * wherever a screen fills from a server answer, and it drains earlier started intents so that
 * nextStarted returns the screen this tap opened.
 */
package com.dranevex.zhiwang.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.AssetPaybackActivity;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * T17: the jiejiegao page lists the held asset; the user pays it back with the trade password, and the page then
 * holds nothing and leads to the paid-back assets with their totals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class JiejiegaoAssetActivityTest {

    /**
     * The same password is set on the demo user and typed into the dialog, so the payback is
     * accepted.
     */
    private static final String TRADE_PASSWORD = "135790";

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    /**
     * Returns null while the view is absent, so runUntil conditions can poll before the layout
     * holds it.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void userPaysBackJiejiegaoAsset() {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.logInDemoUser();
        // Amounts go in hundredths: 30000 shows as "300.00" below.
        AppDriver.buyFromBalance(1041, 30000);
        AppDriver.setDemoTradePassword(TRADE_PASSWORD);

        Activity page = AppDriver.start(new Intent(app, JiejiegaoAssetActivity.class));
        // Both the total and the payback icon must be present before the tap, since the icon only
        // appears once the asset has loaded.
        assertTrue(AppDriver.runUntil(() -> "300.00".equals(text(page, R.id.tv_total_asset))
                && page.findViewById(R.id.iv_payback_status) != null));
        assertEquals("6.00%", text(page, R.id.tv_rate));
        // The log-in and the buy may have started screens. Emptying the queue makes the
        // nextStarted below return the payback result.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        AppDriver.click(page, R.id.iv_payback_status);
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        Activity result = AppDriver.start(AppDriver.nextStarted());
        assertEquals(AssetPaybackActivity.class, result.getClass());
        String shown = AppDriver.textOf(result.getWindow().getDecorView());
        // The result names the 300.00 paid back and the balance account it goes to.
        assertTrue(shown, shown.contains("300.00") && shown.contains("余额账户"));

        // the page again: nothing held, one asset paid back, which the footer opens with its principal
        Activity again = AppDriver.start(new Intent(app, JiejiegaoAssetActivity.class));
        assertTrue(AppDriver.runUntil(() -> "0.00".equals(text(again, R.id.tv_total_asset))
                && text(again, R.id.tv_payback_amount) != null));
        assertEquals("已赎回1笔", text(again, R.id.tv_payback_amount));
        RecyclerView list = again.findViewById(R.id.rv_container);
        // Position 1 is the footer after the one list row. performClick returns true only if a
        // click listener handled it.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());
        Activity paidBack = AppDriver.start(AppDriver.nextStarted());
        assertEquals(JiejiegaoPbAssetsActivity.class, paidBack.getClass());
        // its principal and the day it was paid back
        assertTrue(AppDriver.runUntil(() -> "300.00".equals(text(paidBack, R.id.tv_value_left))));
        // The paid-back date is today, in ISO form, because the payback ran moments before.
        assertEquals(java.time.LocalDate.now().toString(), text(paidBack, R.id.tv_value_right));
    }
}
