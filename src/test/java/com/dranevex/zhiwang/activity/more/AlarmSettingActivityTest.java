/*
 * Checks the reminder settings against the server's profile, read through serverReminders. The
 * screen must build one switch row per server reminder, titled with its key. Tapping a switch must
 * store the state on the phone, set the server's status to 1 and schedule an alarm at the
 * reminder's first time; a second tap must set the status back to 0. Each server check polls until
 * the asynchronous update is seen.
 */
package com.dranevex.zhiwang.activity.more;

import static com.dranevex.zhiwang.AppDriver.freshStart;
import static com.dranevex.zhiwang.AppDriver.logInDemoUser;
import static com.dranevex.zhiwang.AppDriver.runUntil;
import static com.dranevex.zhiwang.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.http.MoreHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M5: the reminder switches come from the server; turning one on or off is kept on the phone and sent to the server,
 * and turning it on sets the alarm at the server's time.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingActivityTest {

    /**
     * Blocks until either callback has run and returns the profile's reminders array.
     */
    private static JSONArray serverReminders(long userId) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        MoreHttper.requestUserProfile(userId, new QxfResponseListener<JSONObject>() {
            public void onSuccess(JSONObject response) { answer.set(response); }
            // An error stores an empty object so the wait still ends; optJSONArray then gives null
            // because that object has no reminders.
            public void onError(VolleyError error) { answer.set(new JSONObject()); }
        });
        assertTrue(runUntil(() -> answer.get() != null));
        return answer.get().optJSONArray("reminders");
    }

    @Test
    public void turningASwitchOnIsSentToTheServer() throws Exception {
        freshStart();
        logInDemoUser();
        long userId = QxfApplication.getCurrentUser().user_id;
        JSONArray before = serverReminders(userId);
        Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), AlarmSettingActivity.class));
        LinearLayout group = settings.findViewById(R.id.notification_switch_group);
        // Rows are built after the server answers, so the test waits for the count to match.
        assertTrue(runUntil(() -> group.getChildCount() == before.length()));
        assertEquals(before.getJSONObject(0).getString("key"),
                ((TextView) group.getChildAt(0).findViewById(R.id.notification_switch_title)).getText().toString());

        String id = before.getJSONObject(0).getString("id");
        group.getChildAt(0).findViewById(R.id.notification_switch_toggle_btn).performClick();
        AppDriver.run(200);
        // The phone keeps each switch under "_alarm_" + user id + reminder id.
        assertTrue(SharedPrefsUtil.getBoolean("_alarm_" + userId + id));
        // Each poll fetches the profile again until the server shows status 1 for the first
        // reminder.
        assertTrue(runUntil(() -> serverReminders(userId).optJSONObject(0).optInt("status") == 1));
        // the switch sets the phone's alarm at the server's time of that reminder
        AlarmManager alarms = settings.getSystemService(AlarmManager.class);
        // The alarm may be set after the tap's work settles, so the test waits for one.
        assertTrue(runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // The first value is an HH:mm time, matched against the trigger in the default time zone;
        // "09:30" needs hour 9 and minute 30.
        assertEquals(before.getJSONObject(0).getJSONArray("values").getString(0),
                String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        group.getChildAt(0).findViewById(R.id.notification_switch_toggle_btn).performClick();
        assertTrue(runUntil(() -> serverReminders(userId).optJSONObject(0).optInt("status") == 0));
    }
}
