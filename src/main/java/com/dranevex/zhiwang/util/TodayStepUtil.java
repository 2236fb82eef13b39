/*
 * Turns the device's running step counter into a per-user step total for the current day. Each
 * getTodayStepCount call reads the counter and stores it with a timestamp under a device key. It
 * then adds the change since the previous same-day reading to a user-keyed total and reads that
 * total back. All state lives in SharedPrefsUtil as JSON of StepData.
 */
package com.dranevex.zhiwang.util;

import android.text.TextUtils;

import com.dranevex.zhiwang.QxfApplication;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TodayStepUtil {

    /**
     * Days are compared as local-date text, so isSameDay follows the default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static void saveStepCount(int totalStep) {
        //先读取上次记录的手机总步数
        int addStep = totalStep;
        String deviceStepsStr = SharedPrefsUtil.getString("today_total_device_steps");
        long currentTimeMillis = System.currentTimeMillis();
        // Without a same-day device reading, the whole counter value counts as new steps, so a
        // first read of 500 adds 500.
        if (!TextUtils.isEmpty(deviceStepsStr)) {
            StepData deviceStepData = GsonUtil.fromJson(deviceStepsStr, StepData.class);
            if (deviceStepData != null) {
                // For a stored reading of 1200 and a new one of 1500, 300 steps are added to the
                // user total.
                if (isSameDay(deviceStepData.timestamps, currentTimeMillis)) {
                    //跟上次记录相差的步数
                    addStep = totalStep - deviceStepData.step;

                }
            }

        }
        //记录手机步数
        StepData deviceData = new StepData();
        // The device reading is overwritten on every call, so the next delta is measured from this
        // value.
        deviceData.step = totalStep;
        deviceData.timestamps = currentTimeMillis;
        SharedPrefsUtil.putString("today_total_device_steps", GsonUtil.toJson(deviceData));

        //记录用户今日累计步数
        String userStepStr = SharedPrefsUtil.getString(Util.md5WithUserId("today_total_user_steps"));
        if (!TextUtils.isEmpty(userStepStr)) {
            StepData userStepData = GsonUtil.fromJson(userStepStr, StepData.class);
            // A total stored on an earlier day is replaced rather than added to, so the count
            // restarts each day with this call's delta.
            if (userStepData != null && isSameDay(userStepData.timestamps, currentTimeMillis)) {
                userStepData.step += addStep;
                userStepData.timestamps = currentTimeMillis;
            } else {
                userStepData = new StepData();
                userStepData.step = addStep;
                userStepData.timestamps = currentTimeMillis;
            }
            SharedPrefsUtil.putString(Util.md5WithUserId("today_total_user_steps"), GsonUtil.toJson(userStepData));

        } else {
            StepData userStepData = new StepData();
            userStepData.step = addStep;
            userStepData.timestamps = currentTimeMillis;
            SharedPrefsUtil.putString(Util.md5WithUserId("today_total_user_steps"), GsonUtil.toJson(userStepData));

        }
    }

    public static int getTodayStepCount() {
        try {
            int count = QxfApplication.getInstance().getSportStepClient().getStepCount();
            saveStepCount(count);
        } catch (Exception e) {
            Log.error(e.toString());
            // -1 tells callers the step client failed. The stored total is not read in that case.
            return -1;
        }
        int result = 0;
        String userStepStr = SharedPrefsUtil.getString(Util.md5WithUserId("today_total_user_steps"));
        if (!TextUtils.isEmpty(userStepStr)) {
            StepData stepData = GsonUtil.fromJson(userStepStr, StepData.class);
            if (stepData != null) {
                result = stepData.step;
            }
        }
        return result;

    }

    private static boolean isSameDay(long before, long current) {
        return TextUtils.equals(dateFormat.format(new Date(before)), dateFormat.format(new Date(current)));
    }

    private static class StepData implements Serializable {
        /**
         * 步数
         */
        int step;
        /**
         * 记录步数时间戳
         */
        long timestamps;
    }
}
