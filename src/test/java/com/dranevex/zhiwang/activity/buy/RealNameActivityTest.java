/*
 * Checks real-name verification for a newly registered user. With a 16-character ID number, next
 * stays disabled and the format error shows. With an 18-character number, next enables and
 * finishes the screen with RESULT_OK. The result intent targets the first-buy screen and carries
 * the name, and the current user becomes verified.
 */
package com.dranevex.zhiwang.activity.buy;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job A16: a newly registered user gives name and ID number; a malformed number is not sent, a valid one verifies the account. */
@RunWith(RobolectricTestRunner.class)
public class RealNameActivityTest {

    @Test
    public void aNewUserIsVerifiedWithAValidIdNumber() {
        // This class has no @Before method, so the reset runs at the start of the test itself.
        freshStart();
        String phone = "13912340000";
        AppDriver.registerNewUser(phone);
        // A new registration starts out unverified, so the later true check proves that this
        // screen set the flag.
        assertFalse(QxfApplication.getCurrentUser().has_realname_verify);

        Activity realName = start(new Intent(RuntimeEnvironment.getApplication(), RealNameActivity.class));
        type(realName, R.id.cet_name, "张三");
        type(realName, R.id.cet_identity, "1101011990030745");
        assertFalse(realName.findViewById(R.id.bt_next).isEnabled());
        assertEquals(View.VISIBLE, realName.findViewById(R.id.tv_identity_format_error).getVisibility());

        type(realName, R.id.cet_identity, "11010119900307451X");
        assertTrue(realName.findViewById(R.id.bt_next).isEnabled());
        click(realName, R.id.bt_next);
        // Verification goes to the server, so the test waits until the screen finishes.
        assertTrue(runUntil(realName::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(realName).getResultCode());
        Intent next = shadowOf(realName).getResultIntent();
        // The result intent names the first-buy screen as the next step for the caller to start.
        assertEquals(FirstBuyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("张三", next.getStringExtra("name"));
        assertTrue(QxfApplication.getCurrentUser().has_realname_verify);
    }
}
