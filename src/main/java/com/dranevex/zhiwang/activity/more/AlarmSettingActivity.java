/*
 * Builds the reminder settings screen from the "reminders" list in the user profile fetched from
 * the server. For each reminder it adds a switch row and stores that reminder's on/off state
 * locally. The local flag "_alarm_"+userId+id decides each switch and the add or cancel alarm
 * broadcast, and it overrides the server's status. The list goes back to the server when the two
 * disagree and after every toggle. The parsed list is also saved locally.
 */
package com.dranevex.zhiwang.activity.more;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Reminders;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.MoreHttper;
import com.dranevex.zhiwang.ui.NotificationSwitch;
import com.dranevex.zhiwang.ui.ToggleButton;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知提醒Activity
 */
public class AlarmSettingActivity extends BaseActivity {

    private LinearLayout notificationGroup; // 开关布局的容器View

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);

        notificationGroup = (LinearLayout) findViewById(R.id.notification_switch_group);
        // With no current user the id is 0, and that id is used in both the request and every
        // local key.
        final long userId = QxfApplication.getCurrentUser() != null ? QxfApplication.getCurrentUser().user_id : 0;
        MoreHttper.requestUserProfile(userId, new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject data) {
                // cancelAllAlarms runs before the rows are built; each reminder then sends its own
                // add or cancel broadcast from its stored flag.
                AlarmSettingActivity.this.cancelAllAlarms();
                String reminderlists = data.optString("reminders", "");
                Type type = new TypeToken<List<Reminders>>() {
                }.getType();
                final List<Reminders> reminders = (List<Reminders>) GsonUtil.fromJsonType(reminderlists, type);
                // A null parse result removes the "_alarm_" key, shows a toast and closes the
                // screen without adding rows.
                if (reminders == null) {
                    SharedPrefsUtil.removeOne("_alarm_");
                    AlarmSettingActivity.this.showToast("暂时没有通知项目", Toast.LENGTH_SHORT);
                    AlarmSettingActivity.this.finish();
                    return;
                }
                boolean shouldUpload = false;
                // Each element is handled as a KeyValue, and its id, key and extra drive the local
                // key and the row text.
                for (final KeyValue value : reminders) {
                    if ("checkin".equals(value.id)) {
                        SharedPrefsUtil.putObject("checkin", value);
                    }
                    NotificationSwitch ns = new NotificationSwitch(AlarmSettingActivity.this);
                    ns.setTitle(value.key);
                    ns.setContent(value.extra);
                    // An unknown reminder id has no stored flag and starts as off.
                    boolean isChecked = SharedPrefsUtil.getBooleanOrDefault("_alarm_" + userId + value.id, false);
                    ns.setChecked(isChecked);
                    String action = "alarm_action_add";
                    if (!isChecked) {
                        action = "alarm_action_cancel";
                    }
                    AlarmSettingActivity.this.sendAlarmBroadcast(action, value, true);
                    // This parses as (value.status == 1) != isChecked. Example: the server sends
                    // status 1 and the local flag is false, so status becomes 0 and one upload is
                    // scheduled.
                    if (value.status == 1 != isChecked) {
                        value.status = isChecked ? 1 : 0;
                        shouldUpload = true;
                    }
                    ns.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
                        @Override
                        public void onToggleChanged(boolean on) {
                            // The listener keeps this reminder object and the whole list, so the
                            // status changed here is part of the list uploaded below.
                            value.status = on ? 1 : 0;
                            String action = "alarm_action_add";
                            if (!on) {
                                action = "alarm_action_cancel";
                            }
                            AlarmSettingActivity.this.sendAlarmBroadcast(action, value, true);
                            SharedPrefsUtil.putBoolean("_alarm_" + userId + value.id, on);
                            Map<String, String> properties = new HashMap<>();
                            // The tracking properties cover every reminder, each keyed by its key,
                            // an underscore and its values array, with its current status as the
                            // value.
                            for (Reminders reminder : reminders) {
                                String pre = reminder.key + "_";
                                properties.put(pre + Arrays.toString(reminder.values), String.valueOf(reminder.status));
                            }
                            TrackingUtil.onEvent(AlarmSettingActivity.this, "Click", "Click", "reminder-info", properties);
                            AlarmSettingActivity.this.uploadReminders(userId, reminders);
                        }
                    });
                    AlarmSettingActivity.this.notificationGroup.addView(ns);
                }
                // At most one upload after the loop, however many statuses were corrected.
                if (shouldUpload) {
                    AlarmSettingActivity.this.uploadReminders(userId, reminders);
                }
                // 保存提醒列表到本地
                SharedPrefsUtil.saveReminders(reminders);
            }
        });
    }
}
