/*
 * Binds a card through the add-card and confirm screens, then checks the server's card list. The
 * bank is handed in as a picker result. The confirm screen gets a new phone, the agreement and an
 * address, and its result is passed back to the add screen. The card list request must then show
 * the card with the corrected phone.
 */
package com.dranevex.zhiwang.activity.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.dialog.SelectAddressDialog;
import com.dranevex.zhiwang.http.CommonHttper;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * T24 with T28: the bank asks for the card's opening place; on the confirm screen the user also corrects the
 * reserved phone, and the card is bound with the corrected phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class AddBankCardActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshStart();
    }

    @Test
    public void cardIsBoundWithThePhoneCorrectedOnTheConfirmScreen() {
        AppDriver.logInDemoUser();
        Activity add = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.cet_card)).setText("6227000000005678");
        Bank bank = new Bank();
        bank.bank_id = 3;
        bank.bank_name = "建设银行";
        add.findViewById(R.id.rl_bank_info).performClick();
        ShadowActivity shadowAdd = shadowOf(add);
        // The bank picker is not run; its result is faked with a Bank carrying id 3, which the add
        // screen takes as the picked bank.
        shadowAdd.receiveResult(shadowAdd.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("bank", bank));
        add.findViewById(R.id.bt_add).performClick();

        // The confirm screen is awaited rather than read straight after the click.
        assertTrue(AppDriver.runUntil(() -> shadowAdd.peekNextStartedActivityForResult() != null));
        Intent confirmIntent = shadowAdd.getNextStartedActivityForResult().intent;
        Activity confirm = AppDriver.start(confirmIntent);
        ((EditText) confirm.findViewById(R.id.cet_phone_num)).setText("13900000001");
        ((CompoundButton) confirm.findViewById(R.id.cb_agree_buy)).setChecked(true);
        confirm.findViewById(R.id.rl_card_address).performClick();
        SelectAddressDialog address = (SelectAddressDialog) ShadowDialog.getLatestDialog();
        // Two presses of the dialog's continue button set the address; the confirm-screen test
        // shows this gives 北京 北京.
        address.findViewById(R.id.bt_continues).performClick();
        address.findViewById(R.id.bt_continues).performClick();
        confirm.findViewById(R.id.bt_confirm).performClick();
        ShadowActivity shadowConfirm = shadowOf(confirm);
        // The result must carry the phone typed here, not the one the add screen sent.
        assertEquals("13900000001", shadowConfirm.getResultIntent().getStringExtra("phone"));

        // Robolectric does not pass a finished screen's result back on its own, so the confirm
        // result is delivered to the add screen by hand.
        shadowAdd.receiveResult(confirmIntent, Activity.RESULT_OK, shadowConfirm.getResultIntent());
        assertTrue(AppDriver.runUntil(() -> shadowAdd.getResultCode() == Activity.RESULT_OK));
        JSONObject cards = AppDriver.request(l -> CommonHttper.requestWithParams(URLConfig.userBankCardsUrl, new HashMap<>(), l));
        String bound = cards.toString();
        // The check needs the mask and the reserved phone next to each other, in that order, in
        // the JSON, which ties the phone to this card.
        assertTrue(bound, bound.contains("\"bank_card_mask_number\":\"**** 5678\",\"reserve_phone\":\"13900000001\""));
    }
}
