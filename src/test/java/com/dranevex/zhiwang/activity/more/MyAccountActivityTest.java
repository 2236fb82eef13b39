/*
 * Logs the demo user out from the account screen by confirming the dialog, then waits until the
 * app no longer reports a login.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Job A3: log out from the account screen, confirmed, ends the session on the server and in the app. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {

    @Test
    public void logoutEndsTheSession() {
        freshStart();
        logInDemoUser();
        Activity account = start(new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));

        click(account, R.id.bt_logout);
        // The confirmation dialog the logout button opens.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout finishes asynchronously, after the server's answer, so the test waits for it.
        assertTrue(runUntil(() -> !QxfApplication.isLogin()));
        assertFalse(QxfApplication.isLogin());
    }
}
