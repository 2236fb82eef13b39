/*
 * Turns the upgrade library's callbacks into this app's dialogs and toasts and records upgrade
 * status in shared preferences. A confirm dialog sets "upgrade_flag", which the positive button or
 * a later showToast clears; cancelling leaves it set. The optional NewVersionListener hears true
 * whenever a dialog is shown and false from showToast.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dranevex.upgrade.UpgradeListener;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.dialog.AlertOnCreateBaseDialog;
import com.dranevex.zhiwang.dialog.AlertOnCreateDialogFactory;

public class UpgradeCallbackImpl implements UpgradeListener {
    private Context context;
    /**
     * Null when built with the one-argument constructor; notifyListener then does nothing.
     */
    private NewVersionListener newVersionListener;

    public UpgradeCallbackImpl(Context context) {
        this.context = context;
    }

    public UpgradeCallbackImpl(Context context, NewVersionListener newVersionListener) {
        this.context = context;
        this.newVersionListener = newVersionListener;
    }

    @Override
    public void showConfirmDialog(String title,
                                  String message,
                                  final DialogInterface.OnClickListener confirmListener,
                                  final DialogInterface.OnClickListener cancelListener) {
        notifyListener(true);

        SharedPrefsUtil.putBoolean("upgrade_flag", true);
        // The factory result is cast to AlertOnCreateBaseDialog, so the "upgrade_sim_dialog" key
        // must produce that type; the title argument is not used.
        AlertOnCreateBaseDialog dialog = (AlertOnCreateBaseDialog) AlertOnCreateDialogFactory.create("upgrade_sim_dialog", context);
        dialog.withDesc(message);
        dialog.setClickListener((dialogInterface, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    confirmListener.onClick(dialogInterface, which);
                    SharedPrefsUtil.putBoolean("upgrade_flag", false);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    cancelListener.onClick(dialogInterface, which);
                    break;
            }
        });
        dialog.show();

        // 更新弹窗展示时间
        if (context instanceof TabContainerActivity) {
            SharedPrefsUtil.putLong("alert_last_show_time", System.currentTimeMillis());
        }
    }

    @Override
    public void showDialog(String title, String message, final DialogInterface.OnClickListener confirmListener) {
        notifyListener(true);

        // The confirm listener receives 0 as the button value, not the value the dialog passed.
        DialogUtil.createAlertBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.bt_confirm, (dialog, which) -> confirmListener.onClick(dialog, 0))
                .show();
    }

    @Override
    public void showMessage(String message) {
        ((BaseActivity) context).showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showToast(String message, boolean showToast) {
        notifyListener(false);

        SharedPrefsUtil.putBoolean("upgrade_flag", false);

        if (showToast) {
            ((BaseActivity) context).showToast(message, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void showError(String message, boolean showToast) {
        if (showToast) {
            ((BaseActivity) context).showToast(message, Toast.LENGTH_SHORT);
        }
    }

    private void notifyListener(boolean hasNewVersion) {
        if (newVersionListener != null)
            newVersionListener.onNewVersionChecked(hasNewVersion);
    }

    public interface NewVersionListener {
        void onNewVersionChecked(boolean hasNewVersion);
    }
}
