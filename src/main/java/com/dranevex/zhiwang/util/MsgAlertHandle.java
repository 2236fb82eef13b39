/*
 * Shows a dialog for a MsgAlert and sends each button press to a callback registered for the
 * alert's target type. With no more_action_tip, a single confirm button runs the close action.
 * Otherwise a two-button dialog runs either the more action or the close action. Types match
 * case-insensitively because both the registered type and the target are lower-cased.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.text.TextUtils;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.MsgAlert;

import java.util.HashMap;

/**
 * 消息提示弹窗处理，已废弃
 */
@Deprecated
public class MsgAlertHandle {
    private HashMap<String, IClickCallback> callbacks;
    private MsgAlert alert;
    private Context context;
    private String title;

    public MsgAlertHandle(Context ctx, MsgAlert alert, String title) {
        this.alert = alert;
        this.title = title;
        this.context = ctx;
        callbacks = new HashMap<>();
    }

    public MsgAlertHandle addCallback(String type, IClickCallback cb) {
        // type must be non-null. Registering the same type twice replaces the earlier callback.
        callbacks.put(type.toLowerCase(), cb);
        return this;
    }

    public void show() {
        if (TextUtils.isEmpty(title)) {
            // An empty title falls back to the alert's message.
            title = alert.message;
        }
        if (TextUtils.isEmpty(alert.more_action_tip)) {
            DialogUtil.buildMessageDialogRes(context, title, R.string.bt_confirm, (dialog, which) -> {
                        runAction(alert.close_target, alert.close_context);
                    }
            );
        } else {
            DialogUtil.buildConfirmDialog(context,
                    title, alert.more_action_tip,
                    alert.close_tip,
                    (dialog, which) -> {
                        runAction(alert.more_action_target, alert.more_action_context);
                    }, (dialog, which) -> {
                        runAction(alert.close_target, alert.close_context);
                    });
        }


    }

    private void runAction(String action, String actionContext) {
        // An empty or null action goes to the "none" callback when one is registered.
        if (TextUtils.isEmpty(action) && callbacks.get("none") != null) {
            callbacks.get("none").onClick(actionContext);
            return;
        }
        // A null action with no "none" callback does nothing.
        if (action == null) {
            return;
        }
        // Action types with no registered callback are ignored.
        if (callbacks.containsKey(action.toLowerCase())) {
            callbacks.get(action.toLowerCase()).onClick(actionContext);
        }
    }
}
