/*
 * Drives the forgot-trade-password flow from the trade-password menu through the forget, set and
 * confirm screens under Robolectric, then asks the server whether the new password verifies. The
 * test types an ID card, a bank card and an SMS code into the forget screen. A wrong card starts
 * no screen, and the right card opens the set screen with its step header hidden.
 * tradePasswordCode is the final check and is called only after the confirm dialog has been
 * accepted.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/**
 * A7: "forgot trade password" sends an SMS code; id card, bank card and code (a wrong card is refused) open the set
 * screen without the step header, and the confirmed password becomes the trade password.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgetTradePasswordActivityTest {

    /**
     * Hashes the password with Md5Util.md5WithSalt as the app does, sends the check through
     * AppDriver.request and returns return_code, or -1 when the answer has none; 0 means the
     * password was accepted.
     */
    private static int tradePasswordCode(String password) {
        return AppDriver.request(l -> UserHttper.verifyTradePassword(Md5Util.md5WithSalt(password), l)).optInt("return_code", -1);
    }

    @Test
    public void resetsTheTradePasswordWithIdCardBankCardAndSms() {
        freshStart();
        logInDemoUser();
        Activity menu = start(new Intent(RuntimeEnvironment.getApplication(), TradePwdMngActivity.class));
        click(menu, R.id.rl_forget_zw_trade_password);
        Intent forgetIntent = nextStarted();
        assertEquals(ForgetTradePasswordActivity.class.getName(), forgetIntent.getComponent().getClassName());
        // The code is read right after the menu click and before the forget screen starts, so the
        // non-null check shows that a code was already issued for the demo phone.
        String code = ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE);
        assertNotNull(code);

        Activity forget = start(forgetIntent);
        type(forget, R.id.cet_identity, "110101199001011234");
        // The card ending 9999 must be refused.
        type(forget, R.id.cet_card, "6225 8800 0000 9999");
        type(forget, R.id.cet_sms_code, code);
        click(forget, R.id.bt_ok);
        AppDriver.run(500);
        // After 500 ms of running, no screen has been started, which is how the refusal shows.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Only the card number changes here; the ID and SMS code typed above stay in their fields.
        type(forget, R.id.cet_card, "6225 8800 0000 1234");
        click(forget, R.id.bt_ok);
        Intent setIntent = nextStarted();
        assertEquals(SetTradePasswordActivity.class.getName(), setIntent.getComponent().getClassName());

        Activity set = start(setIntent);
        // Reached from the forget flow, the set screen hides its step header.
        assertEquals(android.view.View.GONE, set.findViewById(R.id.ll_step).getVisibility());
        type(set, R.id.pw_password, "112358");
        // Typing the six digits alone moves on to the confirm screen; no button is pressed.
        Activity confirm = start(nextStarted());
        type(confirm, R.id.pw_password, "112358");
        click(confirm, R.id.bt_finish);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Gives the positive button's handler time to finish the confirm screen before isFinishing
        // is checked.
        AppDriver.run(100);
        assertTrue(confirm.isFinishing());
        // The server check is the real proof that the new password became the trade password.
        assertEquals(0, tradePasswordCode("112358"));
    }
}
