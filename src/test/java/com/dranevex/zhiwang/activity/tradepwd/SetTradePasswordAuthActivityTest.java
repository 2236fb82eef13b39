/*
 * Tests the first-time set-trade-password flow. The demo user's login password opens the set
 * screen, and six equal digits there raise an alert and start nothing. A mismatched confirmation
 * does not reach the server, while the matching one finishes the confirm screen with RESULT_OK.
 * Each rule is checked through the next started intent, the latest dialog or the server's verify
 * answer.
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

import stubs.api.ApiStandIn;

/**
 * A6: set the trade password: the login password opens the set screen, six equal digits are refused there, the
 * confirmation must repeat the password, and then the server takes it as the trade password.
 */
@RunWith(RobolectricTestRunner.class)
public class SetTradePasswordAuthActivityTest {

    /**
     * Verifies a salted-MD5 password against the server and returns return_code, with -1 when it
     * is absent.
     */
    private static int tradePasswordCode(String password) {
        return AppDriver.request(l -> UserHttper.verifyTradePassword(Md5Util.md5WithSalt(password), l)).optInt("return_code", -1);
    }

    @Test
    public void setsTheTradePasswordAfterTheLoginPassword() {
        freshStart();
        logInDemoUser();
        Activity auth = start(new Intent(RuntimeEnvironment.getApplication(), SetTradePasswordAuthActivity.class));
        // The login password, not a trade password, unlocks the set screen.
        type(auth, R.id.cet_password, ApiStandIn.DEMO_PASSWORD);
        click(auth, R.id.bt_next);
        Intent setIntent = nextStarted();
        assertEquals(SetTradePasswordActivity.class.getName(), setIntent.getComponent().getClassName());

        Activity set = start(setIntent);
        // Six equal digits are rejected on the spot: an AlertDialog appears and no confirm screen
        // is started.
        type(set, R.id.pw_password, "111111");
        AppDriver.run(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Any acceptable six digits start the confirm screen straight away.
        type(set, R.id.pw_password, "135790");
        Intent confirmIntent = nextStarted();
        assertEquals(SetTradePasswordConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());

        Activity confirm = start(confirmIntent);
        // 135791 differs from 135790 by its last digit, so finishing must not store it.
        type(confirm, R.id.pw_password, "135791");
        click(confirm, R.id.bt_finish);
        AppDriver.run(200);
        // Return code 1 shows the mismatched value was never set.
        assertEquals(1, tradePasswordCode("135791"));
        type(confirm, R.id.pw_password, "135790");
        click(confirm, R.id.bt_finish);
        // runUntil keeps running until the screen finishes, because the server call is
        // asynchronous.
        assertTrue(runUntil(confirm::isFinishing));
        // RESULT_OK tells the caller that the password was set.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals(0, tradePasswordCode("135790"));
    }
}
