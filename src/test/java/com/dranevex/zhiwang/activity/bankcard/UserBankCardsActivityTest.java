package com.dranevex.zhiwang.activity.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Bank;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * T23/T24: the card list shows the user's cards; its add button opens the depository account first, then
 * AddBankCardActivity, where a card bound (bank picked on the supported-bank list) comes back to the list, which
 * then shows it too.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBankCardsActivityTest {

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }



    @Test
    public void bindingACardAddsItToTheList() throws Exception {
        AppDriver.logInDemoUser();
        ActivityController<UserBankCardsActivity> list = Robolectric.buildActivity(UserBankCardsActivity.class,
                new Intent().putExtra("from", "my_account")).setup();
        ListView cards = list.get().findViewById(R.id.lv_bank_cards);
        int before = cards.getAdapter().getCount();

        // adding a card first opens the depository account on the bank's page; then the add-card screen opens
        AppDriver.click(list.get(), R.id.tv_add_bank);
        assertEquals(200, AppDriver.submitPage(AppDriver.nextStarted().getStringExtra("url")));
        AppDriver.click(list.get(), R.id.tv_add_bank);
        Intent addScreen = AppDriver.nextStarted();
        assertEquals(AddBankCardActivity.class.getName(), addScreen.getComponent().getClassName());
        ActivityController<AddBankCardActivity> add = Robolectric.buildActivity(AddBankCardActivity.class, addScreen).setup();
        ((EditText) add.get().findViewById(R.id.cet_card)).setText("6222020000005678");
        Bank bank = new Bank();
        bank.bank_id = 2;
        bank.bank_name = "工商银行";
        add.get().findViewById(R.id.rl_bank_info).performClick();
        Intent pick = shadowOf(add.get()).getNextStartedActivityForResult().intent;
        assertEquals(SupportBankListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(add.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("bank", bank));
        assertTrue(add.get().findViewById(R.id.bt_add).isEnabled());
        add.get().findViewById(R.id.bt_add).performClick();
        assertTrue(AppDriver.runUntil(() -> shadowOf(add.get()).getResultCode() == Activity.RESULT_OK));

        list.pause().resume();
        cards = list.get().findViewById(R.id.lv_bank_cards);
        assertEquals(before + 1, cards.getAdapter().getCount());
    }
}
