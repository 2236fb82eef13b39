/*
 * Callbacks by which UpgradeChecker hands messages, dialogs, toasts and errors to the UI;
 * UpgradeChecker implements it too and forwards each call to a listener that has been set.
 */
package com.dranevex.upgrade;

import android.content.DialogInterface;

public interface UpgradeListener {
    void showMessage(String message);
    void showDialog(String title, String message, DialogInterface.OnClickListener positiveListener);
    void showConfirmDialog(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener);
    void showToast(String message, boolean forceCheck);
    void showError(String message, boolean forceCheck);
}
