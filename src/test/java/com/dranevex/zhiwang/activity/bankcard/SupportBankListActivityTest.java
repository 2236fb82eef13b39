/*
 * Opens the supported-bank list after a fresh start and login, waits for the server's three banks,
 * and taps the second row. It then checks that the screen finishes with that bank's name and id as
 * its result.
 */
package com.dranevex.zhiwang.activity.bankcard;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** T26: the supported banks come from the server, and the tapped bank goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class SupportBankListActivityTest {

    @Test
    public void listsTheServersBanksAndReturnsTheTappedOne() {
        freshStart();
        logInDemoUser();
        Activity list = start(new Intent(RuntimeEnvironment.getApplication(), SupportBankListActivity.class));
        ListView banks = list.findViewById(R.id.lv_support_bank_list);
        assertTrue(runUntil(() -> banks.getChildCount() == 3));
        // Row 1 must be 工商银行, the bank that the other card tests bind with bank id 2.
        assertEquals("工商银行", ((TextView) banks.getChildAt(1).findViewById(R.id.tv_bank_name)).getText().toString());

        banks.performItemClick(banks.getChildAt(1), 1, 1);
        ShadowActivity shadow = shadowOf(list);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("工商银行", shadow.getResultIntent().getStringExtra("bank_name"));
        // getLongExtra defaults to -1, so a missing bank_id fails the check.
        assertEquals(2L, shadow.getResultIntent().getLongExtra("bank_id", -1));
    }
}
