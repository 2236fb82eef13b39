package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.bankcard.UserBankCardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A15: my account shows the masked phone, the real name and the first paying card, which opens my bank cards. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountProfileTest {

    @Test
    public void showsTheProfileAndOpensTheBankCards() {
        freshStart();
        logInDemoUser();
        Activity account = start(new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class));
        assertEquals("138****0000", ((TextView) account.findViewById(R.id.tv_phone)).getText().toString());
        View name = account.findViewById(R.id.v_user_name);
        assertEquals("张三", ((TextView) name.findViewById(R.id.tv_extra)).getText().toString());
        View card = account.findViewById(R.id.v_my_bankcard);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("招商银行(尾号1234)", ((TextView) card.findViewById(R.id.tv_extra)).getText().toString());

        click(account, R.id.v_my_bankcard);
        Intent cards = nextStarted();
        assertEquals(UserBankCardsActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("my_account", cards.getStringExtra("from"));
    }
}
