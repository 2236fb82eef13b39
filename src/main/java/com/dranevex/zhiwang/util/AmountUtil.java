/*
 * Gates money-related actions: the given Runnable runs only when a user is logged in and that user
 * has a trade password. Otherwise the user is sent to the login screen, or offered a dialog that
 * opens password setup. The activity and fragment variants differ only in who starts the setup
 * screen, and so in which of them receives the result under the request code.
 */
package com.dranevex.zhiwang.util;

import android.support.v4.app.Fragment;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.register.LoginRegisterActivity;
import com.dranevex.zhiwang.activity.tradepwd.SetTradePasswordAuthActivity;
import com.dranevex.zhiwang.bean.User;

public class AmountUtil {
    public static boolean isLoggedIn() {
        return QxfApplication.isLogin();
    }

    public static boolean hasTradePassword() {
        User user = QxfApplication.getCurrentUser();
        if (user != null) {
            // With no current user the answer is false, though runIfReady checks login first
            // anyway.
            return user.has_trade_password;
        }
        return false;
    }

    public static void runIfReady(BaseActivity currentActivity, Runnable runnable) {
        // With request code -1, Android's startActivityForResult delivers no result, so the setup
        // screen then works like a plain start.
        runIfReadyWithRequest(currentActivity, -1, runnable);
    }

    public static void runIfReadyWithRequest(BaseActivity currentActivity, int requestCode, Runnable runnable) {
        if (!isLoggedIn()) {
            // The action is not queued, so after logging in the caller has to trigger it again.
            currentActivity.startActivity(currentActivity.createIntentFor(LoginRegisterActivity.class));
        } else if (!hasTradePassword()) {
            showSetPasswordDialog(currentActivity, requestCode);
        } else {
            runnable.run();
        }
    }

    public static void showSetPasswordDialog(BaseActivity currentActivity, int requestCode) {
        // Only the positive button starts password setup. setCancelable(true) lets the user
        // dismiss the dialog without choosing.
        DialogUtil.buildResDialog(currentActivity, R.string.important_hint, R.string.set_password_hint, R.string.set_password, (dialog, which) -> {
            currentActivity.startActivityForResult(currentActivity.createIntentFor(SetTradePasswordAuthActivity.class), requestCode);
        }).setCancelable(true);
    }

    public static void runIfReadyFromFragment(Fragment fragment, int requestCode, Runnable runnable) {
        // The fragment must be attached to a BaseActivity, or this cast fails.
        BaseActivity currentActivity = (BaseActivity) fragment.getActivity();
        if (!isLoggedIn()) {
            currentActivity.startActivity(currentActivity.createIntentFor(LoginRegisterActivity.class));
        } else if (!hasTradePassword()) {
            DialogUtil.buildResDialog(currentActivity, R.string.important_hint, R.string.set_password_hint, R.string.set_password, (dialog, which) -> {
                // Started through the fragment so that the setup result reaches the fragment's
                // onActivityResult instead of the activity's.
                fragment.startActivityForResult(currentActivity.createIntentFor(SetTradePasswordAuthActivity.class), requestCode);
            }).setCancelable(true);
        } else {
            runnable.run();
        }
    }
}
