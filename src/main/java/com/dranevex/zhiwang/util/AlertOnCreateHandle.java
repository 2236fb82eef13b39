/*
 * Turns a server-described alert into a dialog, picking the dialog kind from alert_type and
 * sending the positive button to a callback registered under action_type. Callers build a handle
 * with the alert and a context, chain putCallback calls, then call showDialog. The click listener
 * looks callbacks up only when a button is pressed, so callbacks registered after showing are
 * still found. Both alert and action types are compared in lower case, so matching ignores case.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AlertOnCreate;
import com.dranevex.zhiwang.dialog.AlertOnCreateBaseDialog;
import com.dranevex.zhiwang.dialog.AlertOnCreateDialogFactory;
import com.dranevex.zhiwang.dialog.EventAlertDialog;

import java.util.HashMap;

public class AlertOnCreateHandle {
    /**
     * Keyed by lower-cased action type; putting the same type again replaces the earlier callback.
     */
    private HashMap<String, IClickCallback> callbacks;
    private Context context;
    /**
     * The dialog built by the most recent showDialog call, or null when that call built nothing.
     */
    private DialogInterface currentDialog;
    private AlertOnCreate alertCreate;

    public AlertOnCreateHandle(AlertOnCreate alert, Context context) {
        this.currentDialog = null;
        this.alertCreate = alert;
        this.context = context;
        this.callbacks = new HashMap<>();
    }

    public AlertOnCreateHandle putCallback(String action_type, IClickCallback callback) {
        // Lower-casing here matches the lower-cased lookup in the click listener; a null
        // action_type throws.
        this.callbacks.put(action_type.toLowerCase(), callback);
        return this;
    }

    public void setAlertCreate(AlertOnCreate alertCreate) {
        this.alertCreate = alertCreate;
    }

    public DialogInterface showDialog() {
        if (this.alertCreate == null || this.context == null) {
            return null;
        }
        if (this.alertCreate.alert_type == null) {
            return null;
        }
        // Cleared first so that an alert_type matching none of the four branches reaches the null
        // check below and shows nothing.
        this.currentDialog = null;
        if (this.alertCreate.alert_type.toLowerCase().equals("event")) {
            // The cast below assumes the factory returns an EventAlertDialog for this key.
            this.currentDialog = AlertOnCreateDialogFactory.create("event_sim_dialog", this.context);
            if (this.currentDialog == null) {
                return null;
            }
            ((EventAlertDialog) this.currentDialog).withPositive(this.alertCreate.action_button_title);
            ((EventAlertDialog) this.currentDialog).setPictureUrl(this.alertCreate.image_url);
            ((AlertOnCreateBaseDialog) this.currentDialog).withDesc(this.alertCreate.message);
        }

        if (this.alertCreate.alert_type.toLowerCase().equals("new_product")) {
            this.currentDialog = AlertOnCreateDialogFactory.create("new_product_sim_dialog", this.context);
            if (this.currentDialog == null) {
                return null;
            }
            ((AlertOnCreateBaseDialog) this.currentDialog).withPositive(this.alertCreate.action_button_title);
            ((AlertOnCreateBaseDialog) this.currentDialog).withNegative(this.alertCreate.cancel_button_title);
            ((AlertOnCreateBaseDialog) this.currentDialog).withDesc(this.alertCreate.message);
        }

        // The message must be non-empty, since substring(0, length - 1) throws on an empty string.
        // For "25.00x", "25.00" is drawn at full size and "x" at half size.
        if (this.alertCreate.alert_type.toLowerCase().equals("reward")) {
            this.currentDialog = AlertOnCreateDialogFactory.create("reward_sim_dialog", this.context);
            if (this.currentDialog == null) {
                return null;
            }
            ((AlertOnCreateBaseDialog) this.currentDialog).withSubTitle(StringFormatUtil.applyColorTags(this.alertCreate.content, -9894));
            ((AlertOnCreateBaseDialog) this.currentDialog).withPositive(this.alertCreate.action_button_title);
            ((AlertOnCreateBaseDialog) this.currentDialog).withNegative(this.alertCreate.cancel_button_title);
            // The last character of the message is drawn at half size.
            ((AlertOnCreateBaseDialog) this.currentDialog).withDesc(new SpanStringBuilder().appendScaled(this.alertCreate.message.substring(0, this.alertCreate.message.length() - 1), 1.0f).appendScaled(String.valueOf(this.alertCreate.message.charAt(this.alertCreate.message.length() - 1)), 0.5f).getBuilder());
        }

        if (this.alertCreate.alert_type.toLowerCase().equals("reward_ok")) {
            this.currentDialog = AlertOnCreateDialogFactory.create("reward_ok_sim_dialog", this.context);
            if (this.currentDialog == null) {
                return null;
            }
            ((AlertOnCreateBaseDialog) this.currentDialog).withPositive(this.alertCreate.action_button_title);
            ((AlertOnCreateBaseDialog) this.currentDialog).withNegative(this.alertCreate.cancel_button_title);
            ((AlertOnCreateBaseDialog) this.currentDialog).withDesc(StringFormatUtil.applyColorTags(this.alertCreate.message, this.context.getResources().getColor(R.color.g_red)));
        }

        if (this.currentDialog == null) {
            return null;
        }
        ((AlertOnCreateBaseDialog) this.currentDialog).setClickListener(buildClickListener(this.alertCreate.action_type, this.alertCreate.action_context));
        ((AlertOnCreateBaseDialog) this.currentDialog).withTitle(this.alertCreate.title);
        ((AlertOnCreateBaseDialog) this.currentDialog).show();
        return this.currentDialog;
    }

    /**
     * Dismisses the dialog on any button. Only BUTTON_POSITIVE then looks up the lower-cased
     * action type and, if a callback is registered, hands it action_context unchanged.
     */
    private DialogInterface.OnClickListener buildClickListener(final String action_type, final String action_context) {
        if (TextUtils.isEmpty(action_type)) {
            return null;
        }
        return (dialog, which) -> {
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String at = action_type.toLowerCase();
                if (AlertOnCreateHandle.this.callbacks.containsKey(at)) {
                    AlertOnCreateHandle.this.callbacks.get(at).onClick(action_context);
                }
            }
        };
    }
}
