/*
 * Checks in one Robolectric test that an order bought from the balance appears in the trade record
 * list reached from the home screen's assets tab. The test starts fresh, logs the demo user in and
 * buys. It then opens the home screen, taps the toolbar menu and follows the started intents to
 * the record screen, which it starts itself.
 */
package com.dranevex.zhiwang.activity.asset;

import static com.dranevex.zhiwang.AppDriver.buyFromBalance;
import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.textOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T19: after a buy, the trade records opened from the assets tab list that order. */
@RunWith(RobolectricTestRunner.class)
public class TradeRecordActivityTest {

    @Test
    public void aBuyIsListedInTheTradeRecords() {
        freshStart();
        logInDemoUser();
        // Product 101 for 10000 cents, which is 100.00 yuan, the amount the row is checked for
        // below.
        buyFromBalance(101, 10000);

        TabContainerActivity home = (TabContainerActivity) start(
                new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 4));
        click(home, R.id.tv_toolbar_menu);
        Intent next;
        // The menu tap may start other screens first, so intents are taken one by one until the
        // trade record screen's turns up.
        do {
            next = nextStarted();
        } while (!TradeRecordActivity.class.getName().equals(next.getComponent().getClassName()));
        Activity records = start(next);
        ListView list = records.findViewById(R.id.lv_trade_record);
        assertTrue(runUntil(() -> list.getAdapter().getCount() == 2));   // the order and the footer
        // the order's row as the list binds it
        String row = textOf(list.getAdapter().getView(0, null, list));
        // The row text is the failure message, so a mismatch shows what the list actually bound.
        assertTrue(row, row.contains("稳盈30天") && row.contains("100.00"));
    }
}
