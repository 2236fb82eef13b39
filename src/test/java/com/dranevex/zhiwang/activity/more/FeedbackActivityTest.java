/*
 * Reaches the feedback screen the way a user does, from the assets tab through More, and sends a
 * question. The thread helper reads the feedback text of each list row in adapter order. After
 * sending, the thread must grow by the question and the reply and the input must be cleared; a new
 * feedback screen must load the same thread with the reply after the question.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.click;
import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.nextStarted;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static com.dranevex.zhiwang.AppDriver.tapText;
import static com.dranevex.zhiwang.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.Feedback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M3: from More (reached by the assets tab's service row), a sent feedback shows in the thread with the service's
 * reply and is kept, reply after question, when the screen opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Assumes every adapter item is a Feedback.
     */
    private static List<String> thread(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_online_messages)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((Feedback) adapter.getItem(i)).feedback);
        }
        return texts;
    }

    @Test
    public void sendsAFeedbackAndShowsTheReply() {
        freshStart();
        logInDemoUser();
        // a logged-in user reaches More by the assets tab's service row, and the feedback there
        Activity assets = start(new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class).putExtra("tab", 4));
        tapText(assets, "更多");
        Intent more = nextStarted();
        // The tap can start other screens first, so earlier intents are skipped until
        // MoreActivity's.
        while (!MoreActivity.class.getName().equals(more.getComponent().getClassName())) {
            more = nextStarted();
        }
        click(start(more), R.id.rl_feedback);
        Activity feedback = start(nextStarted());
        // Counting first keeps the test independent of what the thread already holds.
        int before = thread(feedback).size();

        type(feedback, R.id.cet_message, "提现多久到账？");
        click(feedback, R.id.bt_send);
        // At least two new entries: the question and the service's reply.
        assertTrue(runUntil(() -> thread(feedback).size() >= before + 2));
        assertTrue(thread(feedback).contains("提现多久到账？"));
        // The input is cleared after a send.
        assertEquals("", ((EditText) feedback.findViewById(R.id.cet_message)).getText().toString());

        // A new screen loads the thread again.
        Activity again = start(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
        assertTrue(thread(again).contains("提现多久到账？"));
        // the reply after the question
        assertTrue(thread(again).indexOf("提现多久到账？") < thread(again).indexOf("感谢您的反馈，我们会尽快处理。"));
    }
}
