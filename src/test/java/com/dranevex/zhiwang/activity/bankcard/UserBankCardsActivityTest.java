package com.dranevex.zhiwang.activity.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.UserHttper;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.Md5Util;

import com.android.volley.VolleyError;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.api.ApiStandIn;

/**
 * T23/T24: the card list shows the user's cards; a card bound on AddBankCardActivity (bank picked on the
 * supported-bank list) comes back to the list, which then shows it too.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBankCardsActivityTest {

    @Before
    public void startStandIns() {
        AppDriver.freshStart();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void logIn() throws InterruptedException {
        boolean[] done = {false};
        UserHttper.login(ApiStandIn.DEMO_PHONE, Md5Util.md5WithSalt(ApiStandIn.DEMO_PASSWORD), new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                QxfApplication.setSessionId(json.optString("session_id"));
                QxfApplication.setCurrentUser(GsonUtil.fromJson2(json.optString("user"), User.class));
                done[0] = true;
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        await(() -> done[0]);
    }

    @Test
    public void bindingACardAddsItToTheList() throws Exception {
        logIn();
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
        await(() -> shadowOf(add.get()).getResultCode() == Activity.RESULT_OK);

        list.pause().resume();
        cards = list.get().findViewById(R.id.lv_bank_cards);
        assertEquals(before + 1, cards.getAdapter().getCount());
    }
}
