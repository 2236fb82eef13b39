/*
 * Checks the rows of the More screen for a user who is not logged in. The version row must toast
 * the latest-version message, then show the update dialog once the stubs report a newer version.
 * The reminder row must start the login screen with a next_target pointing back to the reminders,
 * and the about row must start About us.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.register.LoginRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * M1: the version row asks the update server (latest: a toast; newer: the update dialog); the reminder row sends a
 * logged-out user to the login screen that comes back to the reminders; the about row opens About us.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    @After
    public void tearDown() {
        // Cleared so later tests see the default newest version.
        System.clearProperty("stubs.newest.version");
    }

    @Test
    public void versionCheckAndRows() {
        freshStart();
        Activity more = start(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
        click(more, R.id.rl_current_version);
        assertTrue(runUntil(() -> "已经是最新版本了".equals(latestToast())));

        // The stubs' update answer takes its newest version from this property; 5.9.0 is treated
        // as newer than the app.
        System.setProperty("stubs.newest.version", "5.9.0");
        click(more, R.id.rl_current_version);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));

        click(more, R.id.rl_notification);
        Intent login = nextStarted();
        assertEquals(LoginRegisterActivity.class.getName(), login.getComponent().getClassName());
        // next_target tells the login screen where to go once it has logged the user in.
        assertEquals("go_reminder_setting", login.getStringExtra("next_target"));

        click(more, R.id.rl_about_zhiwang);
        assertEquals(AboutUsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
