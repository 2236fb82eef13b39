package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiStandIn;

/**
 * A4: "forgot password" on the login screen sends an SMS code and opens the reset screen; a wrong id card number is
 * refused, the right one with the code sets the new password, which then logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetLoginPasswordActivityTest {

    /**
     * Logs the demo phone in directly with the given password, hashed with Md5Util.md5WithSalt. It
     * returns the reply's return_code, or -1 when the reply has none. The test compares this
     * number after each of the two submissions.
     */
    private static int loginCode(String password) {
        return AppDriver.request(l -> UserHttper.login(ApiStandIn.DEMO_PHONE, Md5Util.md5WithSalt(password), l)).optInt("return_code", -1);
    }

    @Test
    public void resetsThePasswordWithTheSmsCodeAndIdCard() {
        freshStart();
        Activity login = start(BaseActivity.createLoginIntent(RuntimeEnvironment.getApplication()));
        type(login, R.id.edit_phone, ApiStandIn.DEMO_PHONE);
        click(login, R.id.tv_forget_password);
        Intent resetIntent = nextStarted();
        assertEquals(ResetLoginPasswordActivity.class.getName(), resetIntent.getComponent().getClassName());
        // The SMS code is read from ApiStandIn rather than from any screen, and it must already
        // exist once the reset intent has been started.
        String code = ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE);
        assertNotNull(code);

        Activity reset = start(resetIntent);
        type(reset, R.id.cet_sms_code, code);
        type(reset, R.id.cet_identity, "110101199001019999");
        type(reset, R.id.cet_password, "reset1234");
        click(reset, R.id.bt_ok);
        // The first submission, with the id card ending 9999, must close its dialog without
        // showing an AlertDialog. A login with reset1234 must then return code 1.
        assertTrue(runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(1, loginCode("reset1234"));

        // Only the id card field is retyped. The SMS code and new password typed before stay in
        // their fields for the second submission.
        type(reset, R.id.cet_identity, "110101199001011234");
        click(reset, R.id.bt_ok);
        // This time an AlertDialog must appear. Pressing its positive button is expected to finish
        // the screen, and the same login then returns code 0.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // AppDriver.run(100) is called before the isFinishing check so that the effects of the
        // button click can run.
        AppDriver.run(100);
        assertTrue(reset.isFinishing());
        assertEquals(0, loginCode("reset1234"));
    }
}
