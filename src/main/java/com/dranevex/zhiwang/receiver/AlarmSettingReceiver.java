/*
 * Schedules daily reminder alarms and turns them into notifications, all through broadcasts sent
 * back to this same receiver, which routes each one by the action string in the ALARM_RECEIVER
 * extra. Add, cancel and delay requests carry a Reminders object whose parallel values (HH:mm
 * times) and descs arrays each become one alarm: updateAlarm arms or cancels it, and scheduleAlarm
 * cancels it and re-arms it for tomorrow. When an alarm fires, its broadcast returns with
 * ALARM_NOTIFICATION_HANDLE, and showAlarmNotification posts the notification. For repeated
 * reminders on API 19 and up, it also arms the next day, because the exact alarms used there fire
 * only once. A separate guide notification tracks a send event and, when tapped, a click event
 * before opening the main activity.
 */
package com.dranevex.zhiwang.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.Reminders;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmSettingReceiver extends BroadcastReceiver {

    @Retention(RetentionPolicy.SOURCE)
    public @interface AlarmAction {
    }

    /**
     * These public values let other code request add, cancel or delay; they travel in the
     * ALARM_RECEIVER extra, not in the Intent action.
     */
    public static final String ALARM_ACTION_CANCEL = "alarm_action_cancel";
    public static final String ALARM_ACTION_ADD = "alarm_action_add";
    public static final String ALARM_ACTION_DELAY = "alarm_action_delay";
    /**
     * Extra keys that carry one reminder's fields from the scheduling intent into the fired alarm
     * broadcast, where onReceive reads them back.
     */
    private static final String ALARM_PARAM_TARGET = "alarm_param_target";
    private static final String ALARM_PARAM_ID = "alarm_param_id";
    private static final String ALARM_PARAM_KEY = "alarm_param_key";
    private static final String ALARM_PARAM_TIME = "alarm_param_time";
    /**
     * Holds the serialized Reminders object for add, cancel and delay requests.
     */
    private static final String ALARM_PARAM_PAIR = "alarm_param_pair";
    private static final String ALARM_PARAM_REPEATED = "alarm_param_repeated";
    private static final String ALARM_PARAM_DESC = "alarm_param_desc";
    public static final String ALARM_NOTIFICATION_HANDLE = "alarm_notification_handle";
    public static final String GUIDE_REGISTER = "guide_register";
    /**
     * Key of the routing extra; every intent built here and by callers must set it, or onReceive
     * ignores the broadcast.
     */
    private static final String ALARM_RECEIVER = "AlarmSettingReceiver";
    /**
     * A shared 24-hour hour:minute format, used both to parse reminder times and to stamp the
     * notification with the current time.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * It is a final String with a constant initializer, so it is a compile-time constant, which
     * lets it serve as a case label in onReceive.
     */
    private final String guideClickAction = "guide_click";
    private final String PAGENAME = "放弃注册-本地push";
    private final String SENDEVENTNAME = "放弃注册-本地push下发";
    private final String CLICKEVENTNAME = "放弃注册-本地push点击";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Routing reads this extra rather than intent.getAction(); a missing or empty value makes
        // the broadcast a no-op.
        String action = intent.getStringExtra(ALARM_RECEIVER);
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            // Add and cancel share one loop; updateAlarm tells them apart by the action it is
            // passed.
            case ALARM_ACTION_ADD:
            case ALARM_ACTION_CANCEL:
                //立即添加或取消提醒
                Reminders comboBean = (Reminders) intent
                    .getSerializableExtra(ALARM_PARAM_PAIR);
                // The default is true, so a request without the flag is treated as a daily
                // reminder.
                boolean repeated = intent.getBooleanExtra(ALARM_PARAM_REPEATED, true);
                // values and descs are paired by index; if either is null or their lengths differ,
                // no alarm is touched. Example: values {"08:30","20:00"} with descs {"a","b"}
                // yields two alarms, 08:30 with a and 20:00 with b.
                if (comboBean.values != null && comboBean.descs != null &&
                    comboBean.values.length == comboBean.descs.length) {
                    for (int i = 0; i < comboBean.values.length; i++) {
                        updateAlarm(context, action, comboBean.values[i], comboBean.target,
                            comboBean.id, comboBean.key, comboBean.descs[i], repeated);
                    }
                }
                break;
            case ALARM_ACTION_DELAY:
                //第二天再设置提醒
                Reminders afterComboBean = (Reminders) intent
                    .getSerializableExtra(ALARM_PARAM_PAIR);
                boolean afterrepeated = intent.getBooleanExtra(ALARM_PARAM_REPEATED, true);
                if (afterComboBean.values != null && afterComboBean.descs != null &&
                    afterComboBean.values.length == afterComboBean.descs.length) {
                    // This uses the same pairing check as above, but every time is pushed to
                    // tomorrow, whether or not today's slot has passed.
                    for (int i = 0; i < afterComboBean.values.length; i++) {
                        scheduleAlarm(context, afterComboBean.values[i], afterComboBean.target,
                            afterComboBean.id, afterComboBean.key, afterComboBean.descs[i],
                            afterrepeated);
                    }
                }
                break;
            case ALARM_NOTIFICATION_HANDLE:
                // For a fired alarm, the KEY extra is passed in the title position, so the
                // reminder key is what the notification shows as its title. REPEATED defaults to
                // false here, unlike in the request branches.
                showAlarmNotification(context, intent.getStringExtra(ALARM_PARAM_TIME),
                    intent.getStringExtra(ALARM_PARAM_TARGET),
                    intent.getStringExtra(ALARM_PARAM_ID),
                    intent.getStringExtra(ALARM_PARAM_KEY), intent.getStringExtra(ALARM_PARAM_DESC),
                    intent.getBooleanExtra(ALARM_PARAM_REPEATED, false));
                break;
            case GUIDE_REGISTER:
                showGuideNotification(context);
                break;
            case guideClickAction:
                // A tap on the guide notification arrives here through its broadcast
                // PendingIntent: the click is recorded, then the main screen opens.
                Map<String, String> properties = new HashMap<>();
                properties.put("page", PAGENAME);
                TrackingUtil.onEvent(context, "Click", CLICKEVENTNAME, properties);
                launchHome(context);
                break;
        }
    }

    private void showGuideNotification(Context context) {
        // With no cached about-us data, nothing is tracked and no notification is shown.
        AboutUsUrls aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();
        if (aboutUsUrls == null) {
            return;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("page", PAGENAME);
        TrackingUtil.onEvent(context, "send", SENDEVENTNAME, properties);

        Intent intent = new Intent(context, AlarmSettingReceiver.class);
        intent.putExtra(ALARM_RECEIVER, guideClickAction);
        // The fixed request code and notification id 1616 mean each new guide notification
        // replaces the previous one and its tap intent, rather than stacking.
        PendingIntent pIntent = PendingIntent
            .getBroadcast(context, 1616, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // The text comes from the cached local_push_str and falls back to the bundled string
        // resource when that is null or empty.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context,
                "ZHIWANG_PUSH_NOTIFY_ID")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(
                    TextUtils.isEmpty(aboutUsUrls.local_push_str) ? context
                        .getString(R.string.local_push_str)
                        : aboutUsUrls.local_push_str)
                .setContentIntent(pIntent);

        notification = mBuilder.build();
        // Auto-cancel removes the notification when tapped; only-alert-once keeps a re-post under
        // the same id from sounding again.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
            | Notification.DEFAULT_LIGHTS;

        NotificationManager mNotificationManager;
        // The class-based getSystemService overload exists only from API 23, hence the cast form
        // in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mNotificationManager = context.getSystemService(NotificationManager.class);
        } else {
            mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // From Android 8.0 a notification is shown only if its channel exists, so the channel is
        // registered before every notify; registering an existing id does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mNotificationChannel =
                new NotificationChannel("ZHIWANG_PUSH_NOTIFY_ID",
                    context.getString(R.string.app_name), importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mNotificationChannel);
            }
        }

        mNotificationManager.notify(1616, notification);
    }

    private void launchHome(Context context) {
        Intent newIntent = new Intent(context, TabContainerActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }

    /**
     * 取消已设置的alarm，改为从第二天开始提醒
     */
    private void scheduleAlarm(Context context, String value, String target, String id, String key,
        String desc, boolean repeated) {
        // The method builds today's date at the reminder's hour and minute, then always moves it
        // one day ahead. Example: at 21:00 on day D, value "08:30" gives D+1 08:30, and "22:00"
        // gives D+1 22:00, whereas updateAlarm would keep D 22:00.
        try {
            long currentTime = System.currentTimeMillis();
            // Parsing "HH:mm" yields a Date on the epoch day; only its hour, minute and (always
            // zero) second are copied below. An unparsable value lands in the ParseException
            // handler, and the alarm is left unchanged.
            Date date = timeFormat.parse(value.trim());
            Calendar customCalendar = Calendar.getInstance();
            customCalendar.setTime(date);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            calendar.set(Calendar.HOUR_OF_DAY, customCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, customCalendar.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, customCalendar.get(Calendar.SECOND));

            Intent intent = new Intent(context, AlarmSettingReceiver.class);
            intent.putExtra(ALARM_RECEIVER, ALARM_NOTIFICATION_HANDLE);
            intent.putExtra(ALARM_PARAM_TARGET, target);
            intent.putExtra(ALARM_PARAM_ID, id);
            intent.putExtra(ALARM_PARAM_KEY, key);
            intent.putExtra(ALARM_PARAM_DESC, desc);
            intent.putExtra(ALARM_PARAM_TIME, value);
            intent.putExtra(ALARM_PARAM_REPEATED, repeated);
            // The request code from id plus time identifies one reminder slot: the same id and
            // time always resolve to the same PendingIntent. So the cancel below removes the
            // earlier alarm, and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, (id + value).hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager = context.getSystemService(AlarmManager.class);
            } else {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            // Canceling first ensures the earlier alarm for this slot cannot still fire before
            // tomorrow's.
            alarmManager.cancel(pendingIntent);
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            // On API 23 and up, setExactAndAllowWhileIdle fires even in Doze; on 19 to 22,
            // setExact is used. Both fire once, so daily repetition relies on
            // showAlarmNotification re-arming; below 19, setRepeating repeats every INTERVAL_DAY
            // by itself.
            if (repeated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pendingIntent);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                            pendingIntent);
                    } else {
                        alarmManager
                            .setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                AlarmManager.INTERVAL_DAY, pendingIntent);
                    }
                }
            } else {
                // Non-repeated reminders use a plain one-shot alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void updateAlarm(Context context, String action, String value, String target, String id,
        String key, String desc, boolean repeated) {
        // The method computes the next occurrence of the reminder time, then arms or cancels the
        // alarm for that slot depending on action.
        try {
            long currentTime = System.currentTimeMillis();
            Date date = timeFormat.parse(value.trim());
            Calendar customCalendar = Calendar.getInstance();
            customCalendar.setTime(date);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            calendar.set(Calendar.HOUR_OF_DAY, customCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, customCalendar.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, customCalendar.get(Calendar.SECOND));

            // The time rolls to tomorrow when today's slot is now or already past. Example: at
            // 09:00, "08:30" becomes tomorrow 08:30, while "10:00" stays today at 10:00.
            if (currentTime >= calendar.getTime().getTime()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            Intent intent = new Intent(context, AlarmSettingReceiver.class);
            intent.putExtra(ALARM_RECEIVER, ALARM_NOTIFICATION_HANDLE);
            intent.putExtra(ALARM_PARAM_TARGET, target);
            intent.putExtra(ALARM_PARAM_ID, id);
            intent.putExtra(ALARM_PARAM_KEY, key);
            intent.putExtra(ALARM_PARAM_DESC, desc);
            intent.putExtra(ALARM_PARAM_TIME, value);
            intent.putExtra(ALARM_PARAM_REPEATED, repeated);
            // This intent and request code must match scheduleAlarm's exactly; otherwise a cancel
            // here would not find an alarm set there.
            PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, (id + value).hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager = context.getSystemService(AlarmManager.class);
            } else {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            // This follows the same API-level ladder as scheduleAlarm.
            if (ALARM_ACTION_ADD.equals(action)) {
                if (repeated) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(), pendingIntent);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                pendingIntent);
                        } else {
                            alarmManager
                                .setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                    AlarmManager.INTERVAL_DAY, pendingIntent);
                        }
                    }
                } else {
                    alarmManager
                        .set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            } else if (ALARM_ACTION_CANCEL.equals(action)) {
                // Cancel only needs a matching PendingIntent; the computed time plays no part on
                // this path.
                alarmManager.cancel(pendingIntent);
            }
        } catch (ParseException e) {
            // A bad time string skips only this entry; the caller's loop continues with the next
            // one.
            e.printStackTrace();
        }
    }

    private void showAlarmNotification(Context context, String value, String target, String id,
        String title, String desc, boolean repeated) {
        Intent intent = new Intent(context, TabContainerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Targets map to tab indices: home and any unknown target go to 0, productlist to 1, and
        // assets and more to 4.
        switch (target) {
            case "home":
                intent.putExtra("tab", 0);
                break;
            case "productlist":
                intent.putExtra("tab", 1);
                break;
            case "assets":
            case "more":
                intent.putExtra("tab", 4);
                break;
            default:
                intent.putExtra("tab", 0);
                break;
        }
        intent.putExtra("target", target);
        intent.putExtra("need_tracking", 1);
        // This uses the same request code as the alarm broadcast, but activity and broadcast
        // PendingIntents are kept apart by type, so they do not replace one another.
        PendingIntent pendingIntent = PendingIntent
            .getActivity(context, (id + value).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
            R.layout.alarm_notification_layout);
        remoteViews.setImageViewResource(R.id.alarm_notification_icon, R.mipmap.ic_launcher);
        remoteViews.setTextViewText(R.id.alarm_notification_title, title);
        remoteViews.setTextViewText(R.id.alarm_notification_context, desc);
        // The custom layout shows the time the notification is posted, not the scheduled value.
        remoteViews.setTextViewText(R.id.alarm_notification_time, timeFormat.format(new Date()));

        Notification notification;
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context,
                "ZHIWANG_PUSH_NOTIFY_ID")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(desc)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent);

        notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE
            | Notification.FLAG_GROUP_SUMMARY;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
            | Notification.DEFAULT_LIGHTS;
        // The id derives from the reminder id alone, so reminders that share an id but differ in
        // time replace each other in the shade.
        int messageId = id.hashCode();

        NotificationManager mNotificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mNotificationManager = context.getSystemService(NotificationManager.class);
        } else {
            mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mNotificationChannel =
                new NotificationChannel("ZHIWANG_PUSH_NOTIFY_ID",
                    context.getString(R.string.app_name), importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mNotificationChannel);
            }
        }

        mNotificationManager.notify(messageId, notification);

        Map<String, String> props = new HashMap<>();
        // The push is tracked with a pushtarget property that JPushReceiver.translateTarget
        // derives from target.
        props.put("pushtarget", JPushReceiver.translateTarget(target, ""));
        TrackingUtil.trackEventWithCategory(context, "push", "push", props);

        // Below API 19, setRepeating already repeats daily, so only 19 and up arm the next day
        // here; since the slot has just passed, updateAlarm rolls it to tomorrow. Passing title
        // back as the key keeps the next alarm's extras the same.
        if (repeated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            updateAlarm(context, ALARM_ACTION_ADD, value, target, id, title, desc, repeated);
        }
    }
}
