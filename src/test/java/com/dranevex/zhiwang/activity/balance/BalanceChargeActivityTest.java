/*
 * Runs one charge and one withdrawal through the real screens after a fresh start, with the demo
 * user logged in and a trade password set, then reads the balance and the record list. Each
 * payment goes through pay(), which answers the trade-password dialog and then the SMS dialog,
 * first with a wrong code and then with the one ApiStandIn sent. startNext skips started intents
 * until the wanted screen comes up, and typeCode puts one digit in each of the six SMS boxes.
 */
package com.dranevex.zhiwang.activity.balance;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.setDemoTradePassword;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.result.ChargeSuccResultActivity;
import com.dranevex.zhiwang.activity.result.WithdrawSuccResultActivity;
import com.dranevex.zhiwang.dialog.InputSmsCodeDialog;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.ui.buy.ProductAmountElementView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.api.ApiStandIn;


/**
 * T21 (with T20, T22): charging 200 yuan and then withdrawing 500 leaves 700 of the 1000 on the balance screen,
 * and its records list both movements; a wrong SMS code on either is refused with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceChargeActivityTest {

    /**
     * The same value is set on the demo user and typed into the password dialog in pay(), so the
     * two always match.
     */
    private static final String TRADE_PASSWORD = "246801";

    /** The demo user leaves with a trade password set: back to the start for the tests that follow. */
    @After
    public void reset() {
        freshStart();
    }

    @Test
    public void chargingThenWithdrawingChangesTheBalance() {
        freshStart();
        logInDemoUser();
        setDemoTradePassword(TRADE_PASSWORD);
        // Kept so the balance screen can be started again after each payment; each check then
        // reads a freshly loaded amount rather than the first screen's text.
        Intent account = new Intent(RuntimeEnvironment.getApplication(), BalanceAccountActivity.class);
        Activity balance = start(account);
        TextView shown = balance.findViewById(R.id.tv_balance_usable_amount);
        // The starting 1000.00 is asserted first, so the later 700.00 is known to come from 1000 +
        // 200 − 500.
        assertTrue(runUntil(() -> shown.getText().toString().contains("1000.00")));

        click(balance, R.id.balance_charge);
        // Skips other started screens until the charge screen's intent comes up, then starts it.
        Activity charge = startNext(BalanceChargeActivity.class.getName());
        ((ProductAmountElementView) charge.findViewById(R.id.balance_charge_amount_input)).getAmountInputView().setText("200");
        click(charge, R.id.balance_charge_btn_next);
        // Answers both dialogs; the charge result screen must then start before the balance is
        // read again.
        pay();
        startNext(ChargeSuccResultActivity.class.getName());

        balance = start(account);
        click(balance, R.id.balance_withdraw);
        Activity withdraw = startNext(BalanceWithdrawActivity.class.getName());
        ((ProductAmountElementView) withdraw.findViewById(R.id.v_balance_withdraw_input)).setInputAmount("500");
        click(withdraw, R.id.balance_withdraw_btn_confirm);
        // pay() returns the SMS dialog's text, which for the withdrawal must name the amount, 500
        // shown as ¥500.00.
        assertTrue(pay().contains("¥500.00"));
        startNext(WithdrawSuccResultActivity.class.getName());

        balance = start(account);
        TextView after = balance.findViewById(R.id.tv_balance_usable_amount);
        assertTrue(runUntil(() -> after.getText().toString().contains("700.00")));

        // T20: the records list shows both movements, newest first
        click(balance, R.id.tv_toolbar_menu);
        Activity records = startNext(BalanceRecordListActivity.class.getName());
        RecyclerView rows = records.findViewById(R.id.balance_record_recycler_view);
        // Three rows are awaited, but only the top two are checked: the withdrawal at row 0 and
        // the charge at row 1.
        assertTrue(runUntil(() -> rows.getChildCount() == 3));
        assertEquals("-500.00", ((TextView) rows.getChildAt(0).findViewById(R.id.balance_record_item_amount)).getText().toString());
        assertEquals("+200.00", ((TextView) rows.getChildAt(1).findViewById(R.id.balance_record_item_amount)).getText().toString());
    }

    /**
     * Enters the trade password, then a wrong SMS code, which the screen refuses with the server's message (T21, T22),
     * then the code the stand-in sent to the demo phone; gives the SMS dialog's text.
     */
    private static String pay() {
        // The password dialog must be showing before its input can be filled; filling it is what
        // leads to the SMS dialog awaited next.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputTradePasswordDialog));
        ((InputTradePasswordDialog) ShadowDialog.getLatestDialog()).passwordInput.setText(TRADE_PASSWORD);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof InputSmsCodeDialog));
        InputSmsCodeDialog sms = (InputSmsCodeDialog) ShadowDialog.getLatestDialog();
        String code = ApiStandIn.smsCode(ApiStandIn.DEMO_PHONE);
        // The wrong code is the real one plus one, wrapped to six digits: 123456 gives 123457, and
        // 999999 gives 1000000 % 1000000 = 0, formatted as 000000, so it never equals the sent
        // code.
        typeCode(sms, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal is shown in an AlertDialog, and its positive button is pressed before the
        // boxes are cleared and retyped.
        assertEquals("验证码错误", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing first keeps the wrong digits from mixing with the right code in the six boxes.
        sms.clearInputs();
        typeCode(sms, code);
        // Text is read from the SMS dialog's whole view tree, so the caller can check the amount
        // it displays.
        return textOf(sms.getWindow().getDecorView());
    }

    /**
     * Puts character i of the code into box i, so the code needs at least six characters; a
     * shorter one makes substring throw.
     */
    private static void typeCode(InputSmsCodeDialog sms, String code) {
        int[] boxes = {R.id.et_sms_code_1, R.id.et_sms_code_2, R.id.et_sms_code_3,
                R.id.et_sms_code_4, R.id.et_sms_code_5, R.id.et_sms_code_6};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) sms.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    /**
     * Compares each started intent's component class name with type and drops the ones that
     * differ, so only the wanted screen is started.
     */
    private static Activity startNext(String type) {
        Intent next;
        do {
            next = nextStarted();
        } while (!type.equals(next.getComponent().getClassName()));
        return start(next);
    }

}
