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
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.bean.Bank;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;


/**
 * T23/T24: the card list shows the user's cards; a card bound on AddBankCardActivity (bank picked on the
 * supported-bank list) comes back to the list, which then shows it too; adding one opens the bank's bind page.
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

        ActivityController<AddBankCardActivity> add = Robolectric.buildActivity(AddBankCardActivity.class).setup();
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

    /** T24: adding a card while choosing one opens the bank's bind page, once the depository account is opened. */
    @Test
    public void addingACardOpensTheBanksBindPage() {
        AppDriver.logInDemoUser();
        Activity cards = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), UserBankCardsActivity.class));
        AppDriver.click(cards, R.id.tv_add_bank);
        String open = nextWebPage().getStringExtra("url");
        assertEquals(200, AppDriver.submitPage(open));
        AppDriver.click(cards, R.id.tv_add_bank);
        assertEquals(StandIns.baseUrl() + "/depository/cgb_bind_card" + open.substring(open.indexOf('?')),
                nextWebPage().getStringExtra("url"));
    }

    private static Intent nextWebPage() {
        Intent next;
        do {
            next = AppDriver.nextStarted();
        } while (next.getComponent() == null || !WebActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }
}
