/*
 * Follows a card from the add screen through ConfirmCardInfoActivity and back, then counts the
 * cards on the card list. The confirm screen's button stays off until both the agreement box and
 * an address are set. Its result carries the chosen place back to the add screen. cardCount is
 * taken before and after, so the test needs exactly one more card, whatever the demo user started
 * with.
 */
package com.dranevex.zhiwang.activity.bankcard;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.dialog.SelectAddressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * T28: the bank asks for the card's opening place (code 418); the confirm screen takes it, and the card
 * is then bound with it and shows in the card list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmCardInfoActivityTest {

    @Test
    public void missingCardAddressIsConfirmedAndTheCardBound() {
        freshStart();
        logInDemoUser();
        // Counted before anything is bound, this figure is the baseline for the final +1 check.
        int before = cardCount();
        Activity add = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.cet_card)).setText("6227000000001234");
        Bank bank = new Bank();
        bank.bank_id = 3;
        bank.bank_name = "建设银行";
        add.findViewById(R.id.rl_bank_info).performClick();
        ShadowActivity shadowAdd = shadowOf(add);
        Intent pick = shadowAdd.getNextStartedActivityForResult().intent;
        // The picker's result is faked: a Bank with id 3 serves as the user's pick.
        shadowAdd.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("bank", bank));
        assertTrue(add.findViewById(R.id.bt_add).isEnabled());
        add.findViewById(R.id.bt_add).performClick();

        assertTrue(runUntil(() -> shadowAdd.peekNextStartedActivityForResult() != null));
        // The test pins both the target class and the request code 3005 that the add screen uses
        // for the confirm screen.
        ShadowActivity.IntentForResult[] confirmFor = {shadowAdd.getNextStartedActivityForResult()};
        assertEquals(ConfirmCardInfoActivity.class.getName(), confirmFor[0].intent.getComponent().getClassName());
        assertEquals(3005, confirmFor[0].requestCode);
        Activity confirm = start(confirmFor[0].intent);
        assertEquals("建设银行", ((TextView) confirm.findViewById(R.id.tv_bank_name)).getText().toString());
        // With neither the agreement nor the address set, confirm is off, and agreeing alone keeps
        // it off.
        assertFalse(confirm.findViewById(R.id.bt_confirm).isEnabled());

        ((CompoundButton) confirm.findViewById(R.id.cb_agree_buy)).setChecked(true);
        assertFalse(confirm.findViewById(R.id.bt_confirm).isEnabled());
        confirm.findViewById(R.id.rl_card_address).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelectAddressDialog);
        SelectAddressDialog address = (SelectAddressDialog) ShadowDialog.getLatestDialog();
        address.findViewById(R.id.bt_continues).performClick();
        address.findViewById(R.id.bt_continues).performClick();
        // Two presses of continue write the place into the address field as 北京 北京; only then is
        // confirm on.
        assertEquals("北京 北京", ((TextView) confirm.findViewById(R.id.tv_bank_address)).getText().toString());
        assertTrue(confirm.findViewById(R.id.bt_confirm).isEnabled());
        confirm.findViewById(R.id.bt_confirm).performClick();
        ShadowActivity shadowConfirm = shadowOf(confirm);
        assertEquals(Activity.RESULT_OK, shadowConfirm.getResultCode());
        // The result carries the chosen province, 北京, for the add screen.
        assertEquals("北京", shadowConfirm.getResultIntent().getStringExtra("province"));

        // The result is handed to the add screen by hand, since Robolectric does not deliver it;
        // the add screen then finishes with RESULT_OK once the card is bound.
        shadowAdd.receiveResult(confirmFor[0].intent, Activity.RESULT_OK, shadowConfirm.getResultIntent());
        assertTrue(runUntil(() -> shadowAdd.getResultCode() == Activity.RESULT_OK));

        assertEquals(before + 1, cardCount());
    }

    /**
     * Starts a new card list screen and reads its adapter count at once, with no runUntil, so it
     * depends on the list being filled by the time start returns.
     */
    private static int cardCount() {
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), UserBankCardsActivity.class)
                .putExtra("from", "my_account"));
        ListView cards = list.findViewById(R.id.lv_bank_cards);
        return cards.getAdapter().getCount();
    }
}
