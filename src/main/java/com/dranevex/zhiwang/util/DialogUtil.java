/*
 * Creates and at once shows progress and alert dialogs. Every AlertDialog is built through
 * createAlertBuilder, so all of them share one theme. Most methods return the shown dialog,
 * leaving the caller to dismiss it.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.dialog.PayProgressDialog;
import com.dranevex.zhiwang.dialog.ProgressDialog;

public class DialogUtil {

    /**
     * The caller must keep the returned dialog and dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();
        return progressDialog;
    }

    public static PayProgressDialog showPayProgressDialog(Context context) {
        PayProgressDialog progressDialog = new PayProgressDialog(context);
        progressDialog.show();
        return progressDialog;
    }

    public static AlertDialog buildMessageDialog(Context context, CharSequence message, String confirmStr, DialogInterface.OnClickListener listener) {
        return createAlertBuilder(context)
                .setMessage(message)
                .setPositiveButton(confirmStr, listener)
                .show();
    }

    /**
     * Same as buildMessageDialog, but the button text comes from a string resource id.
     */
    public static AlertDialog buildMessageDialogRes(Context context, CharSequence message, int confirmResId, DialogInterface.OnClickListener listener) {
        return createAlertBuilder(context)
                .setMessage(message)
                .setPositiveButton(confirmResId, listener)
                .show();
    }

    public static AlertDialog buildResDialog(Context context, int titleId, int message,
                                             int buttonId, DialogInterface.OnClickListener clickListener) {
        return createAlertBuilder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(buttonId, clickListener)
                .show();
    }

    public static AlertDialog buildTextDialog(Context context, String titleText, String message,
                                              String btnText, DialogInterface.OnClickListener clickListener) {
        return createAlertBuilder(context)
                .setTitle(titleText)
                .setMessage(message)
                .setPositiveButton(btnText, clickListener)
                .show();
    }

    public static AlertDialog buildResMessageDialog(Context context, int message,
                                                    int buttonId, DialogInterface.OnClickListener clickListener) {
        return createAlertBuilder(context)
                .setMessage(message)
                .setPositiveButton(buttonId, clickListener)
                .show();
    }





    public static AlertDialog buildConfirmDialog(Context context, CharSequence message, String confirmStr, String cancelStr,
                                                 DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        // A null title means the dialog shows only the message and two buttons.
        return showConfirmDialog(context, null, message, confirmStr, cancelStr, confirmListener, cancelListener);
    }








    public static AlertDialog showConfirmDialog(Context context, CharSequence title, CharSequence message, String confirmStr, String cancelStr,
                                                DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog alertDialog = createAlertBuilder(context)
                .setTitle(title).setMessage(message)
                .setPositiveButton(confirmStr, confirmListener)
                .setNegativeButton(cancelStr, cancelListener)
                .create();
        // Shown here, before it is returned, so callers get a dialog that is already visible.
        alertDialog.show();
        return alertDialog;
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.QxfAlertDialog_Light);
        // getIdentifier returns 0 when the platform has no such id. The null check below also
        // covers a view that is not found.
        int resId = context.getResources().getIdentifier("titleDivider", "id", "android");
        // Looks the view up on a separate dialog created from this builder, not on the dialog the
        // caller later builds.
        View titleDivider = builder.create().findViewById(resId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(Util.getColorSafe(context, R.color.color_transparent));
        }
        return builder;
    }


    /**
     * 简单对话框
     *
     * @param context
     * @param message
     */
    public static void showMessage(Context context, String message) {
        createAlertBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.bt_confirm, null)
                .show();
    }

    /**
     * 未设置交易密码，设置交易密码提醒对话框
     *
     * @param context
     */
    public static void showSetPasswordHint(final Context context) {
        DialogUtil.createAlertBuilder(context)
                .setTitle(R.string.important_hint)
                .setMessage(R.string.set_password_hint)
                .setPositiveButton(R.string.set_password, (dialog, which) -> {
                    // Opens the trade-password screen first, then closes the dialog.
                    context.startActivity(new Intent(context, SetTradePasswordAuthActivity.class));
                    dialog.dismiss();
                })
                .create()
                .show();
    }
}
