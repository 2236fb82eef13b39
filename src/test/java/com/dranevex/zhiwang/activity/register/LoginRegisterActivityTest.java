package com.dranevex.zhiwang.activity.register;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.run;
import static com.dranevex.zhiwang.AppDriver.textOf;
import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.android.volley.Request;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.dialog.VoiceVerificationDialog;
import com.dranevex.zhiwang.http.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiStandIn;

/** Jobs A1 and A2: log in with phone and password, and register with phone, SMS code and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterActivityTest {

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneLogsIn() throws Exception {
        freshStart();
        Activity login = start(BaseActivity.createLoginIntent(RuntimeEnvironment.getApplication()));
        // The toolbar title shows which form the login intent opened. The register test checks the
        // register string the same way.
        assertEquals(login.getString(R.string.login), ((BaseActivity) login).getToolbarTitleText().toString());

        type(login, R.id.edit_phone, ApiStandIn.DEMO_PHONE);
        type(login, R.id.edit_password, "wrong1234");
        click(login, R.id.btn_login);
        // A wrong password must produce a toast containing 密码错误 and leave the app logged out.
        assertTrue(runUntil(() -> latestToast() != null));
        assertTrue(latestToast().contains("密码错误"));
        assertFalse(QxfApplication.isLogin());

        type(login, R.id.edit_password, ApiStandIn.DEMO_PASSWORD);
        // The listener is added just before the second click. Requests that finished earlier, such
        // as the failed login, are not recorded.
        List<Request<?>> sent = new ArrayList<>();
        RequestManager.getRequestQueue().addRequestFinishedListener(sent::add);
        click(login, R.id.btn_login);
        assertTrue(runUntil(QxfApplication::isLogin));
        assertEquals(ApiStandIn.DEMO_PHONE, QxfApplication.getCurrentUser().mobile_phone);
        // A successful login must also finish the login screen.
        assertTrue(runUntil(login::isFinishing));
        // the password goes in the headers of a POST, not in the address
        Request<?> logIn = sent.stream().filter(r -> r.getUrl().split("\\?")[0].endsWith("/user/login")).findFirst().get();
        // The password must be in the request headers and must not appear in the URL.
        assertTrue(logIn.getHeaders().containsKey("password") && !logIn.getUrl().contains("password"));
    }

    /** A space typed after the phone number is dropped, and the field keeps the number. */
    @Test
    public void aSpaceTypedAfterThePhoneNumberIsDropped() {
        freshStart();
        Activity login = start(BaseActivity.createLoginIntent(RuntimeEnvironment.getApplication()));
        type(login, R.id.edit_phone, ApiStandIn.DEMO_PHONE);
        EditText phone = login.findViewById(R.id.edit_phone);
        // After the 11 digits are typed, an appended space must not stay. The field must show the
        // number grouped 3-4-4.
        phone.append(" ");
        assertEquals("138 0000 0000", phone.getText().toString());
    }

    /** After two wrong passwords a log-in wants a voice code; the dialog tells the latest count each time. */
    @Test
    public void theVoiceCodeDialogTellsTheLatestCountOfWrongPasswords() {
        freshStart();
        Activity login = start(BaseActivity.createLoginIntent(RuntimeEnvironment.getApplication()));
        type(login, R.id.edit_phone, ApiStandIn.DEMO_PHONE);
        type(login, R.id.edit_password, "wrong1234");
        // Two wrong logins, each given 500 ms to finish. The third login must show the voice code
        // dialog counting two errors.
        for (int i = 0; i < 2; i++) {
            click(login, R.id.btn_login);
            run(500);
        }
        click(login, R.id.btn_login);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof VoiceVerificationDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        VoiceVerificationDialog voice = (VoiceVerificationDialog) ShadowDialog.getLatestDialog();
        assertTrue(textOf(voice.getWindow().getDecorView()).contains("密码已输错2次"));

        // the voice code is right, the password still wrong; the user then closes the dialog and tries again
        voice.findViewById(R.id.voice_verification_trigger).performClick();
        assertTrue(runUntil(() -> ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE) != null));
        ((EditText) voice.findViewById(R.id.voice_verification_content)).setText(ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE));
        voice.findViewById(R.id.voice_verification_btn).performClick();
        assertTrue(runUntil(() -> ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE) == null));
        run(500);
        // Cancelling and logging in again with the same wrong password must open the dialog anew
        // with a count of 3. This shows that the count is refreshed rather than kept from the
        // first dialog.
        voice.findViewById(R.id.voice_verification_cancel).performClick();
        click(login, R.id.btn_login);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof VoiceVerificationDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        String shown = textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("密码已输错3次"));
        assertFalse(QxfApplication.isLogin());
    }

    @Test
    public void registeringWithTheSmsCodeLogsTheNewUserIn() {
        freshStart();
        // A phone other than the demo phone, so that registration creates a new user.
        String phone = "13912345678";
        Activity register = start(BaseActivity.createRegisterIntent(RuntimeEnvironment.getApplication()));
        assertEquals(register.getString(R.string.register), ((BaseActivity) register).getToolbarTitleText().toString());

        type(register, R.id.edit_phone, phone);
        click(register, R.id.tv_get_sms_code);
        assertTrue(runUntil(() -> ApiStandIn.smsCode(phone) != null));
        type(register, R.id.edit_sms_code, ApiStandIn.smsCode(phone));
        type(register, R.id.edit_password, "pass1234");
        click(register, R.id.btn_register);
        assertTrue(runUntil(QxfApplication::isLogin));
        assertEquals(phone, QxfApplication.getCurrentUser().mobile_phone);
    }
}
