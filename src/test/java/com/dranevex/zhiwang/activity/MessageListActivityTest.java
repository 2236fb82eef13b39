package com.dranevex.zhiwang.activity;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;
import com.dranevex.zhiwang.bean.Message;
import com.dranevex.zhiwang.util.MessagePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M6: the message icon on the home tab fetches the messages and opens the list, which shows them all as read; a
 * later request gets only newer ones, and a message opens what its type names.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

    @Test
    public void homeMessageIconOpensTheList() {
        freshStart();
        logInDemoUser();
        long assetId = AppDriver.buyFromBalance(101, 10000);
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 0));
        click(home, R.id.message_toolbar_right);
        Intent listIntent = nextStarted();
        while (!MessageListActivity.class.getName().equals(listIntent.getComponent().getClassName())) {
            listIntent = nextStarted();
        }

        Activity list = start(listIntent);
        ListView listView = list.findViewById(R.id.lv_message_list);
        // the header ad row first, then the newest first: the user's bonus, the buy, the welcome message
        assertEquals(4, listView.getAdapter().getCount());
        assertEquals(Message.OBTAIN_BONUS, ((Message) listView.getAdapter().getItem(1)).type);
        assertEquals(Message.ORDER_HISTORY, ((Message) listView.getAdapter().getItem(2)).type);
        assertEquals("欢迎注册，开始您的理财之旅", ((Message) listView.getAdapter().getItem(3)).message);
        assertEquals(0, MessagePreferenceUtil.getUnreadCount());

        // the home tab asks again for the messages after the newest one the phone has: none new, none unread
        start(new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 0));
        AppDriver.run(1500);
        assertEquals(0, MessagePreferenceUtil.getUnreadCount());

        // the buy's message opens the trade records of its asset
        listView.performItemClick(listView, 2, listView.getAdapter().getItemId(2));
        Intent records;
        do {
            records = nextStarted();
        } while (!TradeRecordActivity.class.getName().equals(records.getComponent().getClassName()));
        assertEquals(assetId, records.getLongExtra("asset_id", 0));
    }
}
