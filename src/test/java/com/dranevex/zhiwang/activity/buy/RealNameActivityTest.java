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

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiStandIn;

/** Job A16: a newly registered user gives name and ID number; a malformed number is not sent, a valid one verifies the account. */
@RunWith(RobolectricTestRunner.class)
public class RealNameActivityTest {

    @Test
    public void aNewUserIsVerifiedWithAValidIdNumber() {
        freshStart();
        String phone = "13912340000";
        Activity register = start(BaseActivity.createRegisterIntent(RuntimeEnvironment.getApplication()));
        type(register, R.id.edit_phone, phone);
        click(register, R.id.tv_get_sms_code);
        assertTrue(runUntil(() -> ApiStandIn.smsCode(phone) != null));
        type(register, R.id.edit_sms_code, ApiStandIn.smsCode(phone));
        type(register, R.id.edit_password, "pass1234");
        click(register, R.id.btn_register);
        assertTrue(runUntil(QxfApplication::isLogin));
        assertFalse(QxfApplication.getCurrentUser().has_realname_verify);

        Activity realName = start(new Intent(RuntimeEnvironment.getApplication(), RealNameActivity.class));
        type(realName, R.id.cet_name, "张三");
        type(realName, R.id.cet_identity, "1101011990030745");
        assertFalse(realName.findViewById(R.id.bt_next).isEnabled());
        assertEquals(View.VISIBLE, realName.findViewById(R.id.tv_identity_format_error).getVisibility());

        type(realName, R.id.cet_identity, "11010119900307451X");
        assertTrue(realName.findViewById(R.id.bt_next).isEnabled());
        click(realName, R.id.bt_next);
        assertTrue(runUntil(realName::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(realName).getResultCode());
        Intent next = shadowOf(realName).getResultIntent();
        assertEquals(FirstBuyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("张三", next.getStringExtra("name"));
        assertTrue(QxfApplication.getCurrentUser().has_realname_verify);
    }
}
