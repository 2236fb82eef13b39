/*
 * Checks that the trade-password entry of TrusteeshipPwdMngActivity leads the demo user to
 * WebActivity pages in two stages. The first is a depository opening page whose address carries a
 * token query. After that page is submitted with status 200, the second is a password page. The
 * query string of the first address is reused to build the expected second address. nextWebPage
 * skips any started intents that do not target WebActivity.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.submitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.activity.tradepwd.TrusteeshipPwdMngActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

/**
 * A9: managing the depository trade password first needs a depository account: without one the bank's account
 * page opens; once it is opened there, the same entry opens the bank's password page under the entry's title.
 */
@RunWith(RobolectricTestRunner.class)
public class TrusteeshipPwdMngActivityTest {

    @Test
    public void passwordPageOpensOnceTheDepositoryAccountIsOpened() {
        freshStart();
        logInDemoUser();
        Activity screen = start(new Intent(RuntimeEnvironment.getApplication(), TrusteeshipPwdMngActivity.class));

        click(screen, R.id.rl_modify_trade_password);
        Intent open = nextWebPage();
        String openUrl = open.getStringExtra("url");
        assertTrue(openUrl, openUrl.startsWith(StandIns.baseUrl() + "/depository/open?token="));
        // submitPage must answer the open page with 200 before the same entry is clicked again.
        assertEquals(200, submitPage(openUrl));

        click(screen, R.id.rl_modify_trade_password);
        Intent password = nextWebPage();
        // The password page keeps the open page's query. For an open address ending in ?token=abc,
        // the expected URL is the base URL plus /depository/cgb_init_passwd?token=abc.
        assertEquals(StandIns.baseUrl() + "/depository/cgb_init_passwd" + openUrl.substring(openUrl.indexOf('?')),
                password.getStringExtra("url"));
        assertEquals(screen.getString(R.string.modify_trusteeship_trade_password), password.getStringExtra("activity_title"));
    }

    /**
     * Pulls started intents until one targets WebActivity, skipping intents with no component. The
     * loop's only exit is finding such an intent, so it relies on nextStarted eventually producing
     * one.
     */
    private static Intent nextWebPage() {
        Intent next;
        do {
            next = nextStarted();
        } while (next.getComponent() == null || !WebActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }
}
