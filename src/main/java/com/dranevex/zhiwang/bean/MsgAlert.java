/*
 * Serializable alert definition with a type, title, message and image, plus two action slots (more
 * action and close), each with a tip, target and context string. It also defines constants for
 * action and target names.
 */
package com.dranevex.zhiwang.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class MsgAlert implements Serializable {
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_PURCHASE = "purchase";
    public static final String ACTION_GOTO_H5 = "h5";
    public static final String ACTION_NONE = "none";

    public static final String TARGET_PHONE_CALL = "phone_call";
    /**
     * Case-insensitive check for the text "true": "TRUE" and "True" give true, while null, empty
     * or "yes" give false.
     */
    public static boolean needRefresh(String context) {
        if (TextUtils.isEmpty(context)) {
            return false;
        }
        // Only the parameter is reassigned; the caller's string is unchanged.
        context = context.toLowerCase();
        return context.equals("true");
    }
    public String type;//image, text
    public String title;
    public String message;
    public String more_action_tip;
    public String more_action_target;
    public String more_action_context;

    public String close_tip;
    public String close_target;
    public String close_context;

    public String image;

    /**
     * Exact, case-sensitive match on "image"; a null type gives false.
     */
    public boolean isImageAlert() {
        return TextUtils.equals(type, "image");
    }
}
