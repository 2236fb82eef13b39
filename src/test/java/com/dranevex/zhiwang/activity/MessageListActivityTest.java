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

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Message;
import com.dranevex.zhiwang.util.MessagePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M6: the message icon on the home tab fetches the messages and opens the list, which shows them all as read. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

    @Test
    public void homeMessageIconOpensTheList() {
        freshStart();
        logInDemoUser();
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 0));
        click(home, R.id.message_toolbar_right);
        Intent listIntent = nextStarted();
        while (!MessageListActivity.class.getName().equals(listIntent.getComponent().getClassName())) {
            listIntent = nextStarted();
        }

        Activity list = start(listIntent);
        ListView listView = list.findViewById(R.id.lv_message_list);
        // the header ad row first, then the stand-in's welcome message
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("欢迎注册，开始您的理财之旅", ((Message) listView.getAdapter().getItem(1)).message);
        assertEquals(0, MessagePreferenceUtil.getUnreadCount());
    }
}
