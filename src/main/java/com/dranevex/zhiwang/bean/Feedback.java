/*
 * Serializable feedback message with constants for the time-display flag and the message type,
 * plus a helper that builds the key string for the last feedback list id.
 */
package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.QxfApplication;

import java.io.Serializable;

public class Feedback implements Serializable {
    public int feedback_type;

    public static final int TYPE_TIME_FLAG_ORIGINAL = 0;
    public static final int TYPE_TIME_FLAG_SHOW = 1;
    public static final int TYPE_TIME_FLAG_HIDE = 2;
    /**
     * Starts at 0, which equals TYPE_TIME_FLAG_ORIGINAL.
     */
    public int show_time_flag = 0;//是否显示时间

    public long feedback_id;
    public long created_at;
    public String feedback;
    public String url;

    public static final int TYPE_SEND = 0;
    public static final int TYPE_RECV = 1;
    public static final int TYPE_SYS_NOTE = -100;

    /**
     * Appends the current user's user_id when someone is logged in, so user 42 gives
     * "feedback_list_last_id42". When logged out, the bare prefix is returned, which gives each
     * user their own key.
     */
    public static String getLastIdKey() {
        return QxfApplication.isLogin() ? "feedback_list_last_id" + QxfApplication.getCurrentUser().user_id
                : "feedback_list_last_id";
    }
}
