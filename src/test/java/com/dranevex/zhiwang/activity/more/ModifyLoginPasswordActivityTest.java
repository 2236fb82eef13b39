/*
 * Changes the login password through the screen and checks each result with a real login call. A
 * wrong old password must end with the progress dialog closed and no confirmation, and the new
 * password must still be refused. The right old password must lead to a confirmation that closes
 * the screen; then the new password must log in and the old one must not. Return code 0 is treated
 * as an accepted login and 1 as a refusal.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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

/** A5: the login password is changed only with the right old one; then the new one logs in and the old one not. */
@RunWith(RobolectricTestRunner.class)
public class ModifyLoginPasswordActivityTest {

    /** The stand-in's answer to a login with this password (return_code). */
    private static int loginCode(String password) {
        // Salts and hashes the password before sending it; -1 when the field is missing, so a
        // broken answer matches neither 0 nor 1.
        return AppDriver.request(l -> UserHttper.login(ApiStandIn.DEMO_PHONE, Md5Util.md5WithSalt(password), l)).optInt("return_code", -1);
    }

    @Test
    public void changesThePasswordOnlyWithTheRightOldOne() {
        freshStart();
        logInDemoUser();
        Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), ModifyLoginPasswordActivity.class));

        type(activity, R.id.cet_password, "wrong1234");
        type(activity, R.id.cet_new_password, "newpass123");
        click(activity, R.id.bt_ok);
        // refused: the progress dialog closes and no confirmation follows
        assertTrue(runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The new password is still refused after the failed change.
        assertEquals(1, loginCode("newpass123"));

        // Only the old password is retyped; the new field still holds newpass123.
        type(activity, R.id.cet_password, ApiStandIn.DEMO_PASSWORD);
        click(activity, R.id.bt_ok);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertTrue(activity.isFinishing());
        assertEquals(0, loginCode("newpass123"));
        assertEquals(1, loginCode(ApiStandIn.DEMO_PASSWORD));
    }
}
