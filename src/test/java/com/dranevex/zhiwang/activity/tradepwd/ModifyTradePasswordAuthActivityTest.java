/*
 * Checks the change-trade-password flow from the menu. The current password must verify on the
 * server before the modify screen opens. A new password equal to the current one starts nothing,
 * and after confirmation the server accepts only the new one. The screens move on as soon as six
 * digits are typed, so an absent next intent after a short run means the input was refused.
 */
package com.dranevex.zhiwang.activity.tradepwd;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A8: change the trade password from the trade-password menu: the current one is checked by the server, the new one
 * may not equal it, and after the confirmation the server takes the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyTradePasswordAuthActivityTest {

    /**
     * Returns the server's return_code for the salted-MD5 password, or -1 when the field is
     * missing; 0 accepts, 1 rejects.
     */
    private static int tradePasswordCode(String password) {
        return AppDriver.request(l -> UserHttper.verifyTradePassword(Md5Util.md5WithSalt(password), l)).optInt("return_code", -1);
    }

    @Test
    public void changesTheTradePassword() {
        freshStart();
        logInDemoUser();
        // Fixes a known current trade password so that both the wrong-password case and the
        // right-password case are predictable.
        AppDriver.setDemoTradePassword("135790");

        Activity menu = start(new Intent(RuntimeEnvironment.getApplication(), TradePwdMngActivity.class));
        click(menu, R.id.rl_modify_zw_trade_password);
        Activity current = start(nextStarted());
        // 999999 differs from the current password, so the verify screen must stay put.
        type(current, R.id.pw_password, "999999");
        AppDriver.run(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Typing into the same field again replaces the wrong entry; the correct password opens
        // the modify screen.
        type(current, R.id.pw_password, "135790");
        Intent modifyIntent = nextStarted();
        assertEquals(ModifyTradePasswordActivity.class.getName(), modifyIntent.getComponent().getClassName());

        Activity modify = start(modifyIntent);
        // Reusing the current password as the new one is refused, so no screen starts.
        type(modify, R.id.pw_password, "135790");
        AppDriver.run(100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A different password is accepted and opens the confirm screen with the same six-digit
        // field.
        type(modify, R.id.pw_password, "246801");
        Activity confirm = start(nextStarted());
        type(confirm, R.id.pw_password, "246801");
        click(confirm, R.id.bt_finish);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // the screen takes the session the server hands back, and the new password holds
        assertEquals(0, tradePasswordCode("246801"));
        // The old password now fails with 1, showing the change replaced it rather than adding a
        // second password.
        assertEquals(1, tradePasswordCode("135790"));
    }
}
