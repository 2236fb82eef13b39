/*
 * Runs two card-management flows from the card list, each starting fresh with the demo user
 * holding exactly one card. The first unbinds the card through the manage and unbind screens: a
 * wrong phone is refused by the server, then the demo phone is accepted. The second changes the
 * reserved phone with an SMS code and two bank pages. Screens are linked by hand: each intent
 * started for a result is started with start, and each result is passed back with receiveResult,
 * since Robolectric does not do it.
 */
package com.dranevex.zhiwang.activity.bankcard;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.latestToast;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.submitPage;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetParams;
import com.dranevex.zhiwang.http.UserHttper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.api.ApiStandIn;

/**
 * T27: a card managed from the card list is unbound after the owner's details are confirmed; the list then lacks it.
 * Its reserved phone changes on the bank's page.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageBankCardActivityTest {

    @Test
    public void unbindingACardRemovesItFromTheList() {
        freshStart();
        logInDemoUser();
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), UserBankCardsActivity.class).putExtra("from", "my_account"));
        ListView cards = list.findViewById(R.id.lv_bank_cards);
        // The list fills after start, so a count of one is awaited; the adapter may still be null
        // at first.
        assertTrue(runUntil(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1));
        // Tapping row 0 starts the manage screen for a result; that intent is kept to hand its
        // result back later.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult toManage = shadowOf(list).getNextStartedActivityForResult();
        Activity manage = start(toManage.intent);

        click(manage, R.id.rl_unbind_bank_card);
        assertTrue(runUntil(() -> shadowOf(manage).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult toUnbind = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(UnbindBankCardActivity.class.getName(), toUnbind.intent.getComponent().getClassName());
        Activity unbind = start(toUnbind.intent);
        type(unbind, R.id.name, "张三");
        type(unbind, R.id.identity, "110101199001011234");
        // A phone other than the demo one makes the owner check fail, and the server's mismatch
        // message shows as a toast.
        type(unbind, R.id.phone, "13900000000");
        click(unbind, R.id.unbind_btn);
        assertTrue(runUntil(() -> "信息与绑卡信息不符".equals(latestToast())));

        // Only the phone is retyped; the name and ID number stay as typed before.
        type(unbind, R.id.phone, ApiStandIn.DEMO_PHONE);
        click(unbind, R.id.unbind_btn);
        assertTrue(runUntil(unbind::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(unbind).getResultCode());
        // Results go back step by step: unbind's RESULT_OK to the manage screen, then whatever
        // code the manage screen set to the list, which reloads and empties.
        shadowOf(manage).receiveResult(toUnbind.intent, Activity.RESULT_OK, null);
        shadowOf(list).receiveResult(toManage.intent, shadowOf(manage).getResultCode(), null);
        assertTrue(runUntil(() -> cards.getAdapter().getCount() == 0));
    }

    @Test
    public void reservedPhoneChangesOnTheBanksPage() {
        freshStart();
        logInDemoUser();
        String newPhone = "13911112222";
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), UserBankCardsActivity.class).putExtra("from", "my_account"));
        ListView cards = list.findViewById(R.id.lv_bank_cards);
        assertTrue(runUntil(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1));
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        Activity manage = start(shadowOf(list).getNextStartedActivityForResult().intent);
        click(manage, R.id.rl_modify_reserved_phone);
        ShadowActivity.IntentForResult toPhone = shadowOf(manage).getNextStartedActivityForResult();
        Activity phone = start(toPhone.intent);

        // a code sent to the new phone, then the depository account is opened and the change confirmed on the bank's pages
        type(phone, R.id.new_phone, newPhone);
        click(phone, R.id.send_sms);
        // The code is awaited on ApiStandIn's record for the new phone before it is typed in.
        assertTrue(runUntil(() -> ApiStandIn.smsCode(newPhone) != null));
        type(phone, R.id.sms_code, ApiStandIn.smsCode(newPhone));
        // The first press starts a bank page for a result; submitting it with status 200 lets the
        // second press go on to the mobile-change page.
        click(phone, R.id.request_btn);
        assertTrue(runUntil(() -> shadowOf(phone).peekNextStartedActivityForResult() != null));
        assertEquals(200, submitPage(shadowOf(phone).getNextStartedActivityForResult().intent.getStringExtra("url")));
        click(phone, R.id.request_btn);
        assertTrue(runUntil(() -> shadowOf(phone).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult page = shadowOf(phone).getNextStartedActivityForResult();
        // The second page must be the depository mobile-update address, and its 200 submit is the
        // bank's confirmation.
        assertTrue(page.intent.getStringExtra("url").contains("/depository/cgb_update_mobile"));
        assertEquals(200, submitPage(page.intent.getStringExtra("url")));
        // The phone screen finishes only after the page's OK result is handed back.
        shadowOf(phone).receiveResult(page.intent, Activity.RESULT_OK, null);
        assertTrue(phone.isFinishing());
        // The server's account list must now hold the new phone somewhere in its JSON text.
        assertTrue(AppDriver.request(l -> UserHttper.requestUserBankAccounts(new AssetParams(), l)).toString().contains(newPhone));
    }
}
