/*
 * Posted by SharedToastUtil to the main thread. The first run creates a short Toast centered on
 * screen and stores it in SharedToastUtil.currentToast. Later runs reuse that Toast, resetting its
 * duration and text before showing it. The context passed to later runs is not used once the Toast
 * exists.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Context context;
	final String message;
	
	ToastRunnable(Context context, String text) {
		this.context = context;
		this.message = text;
	}
	
	public final void run() {
		if (SharedToastUtil.currentToast == null) {
			SharedToastUtil.currentToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			SharedToastUtil.currentToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			SharedToastUtil.currentToast.setDuration(Toast.LENGTH_SHORT);
			SharedToastUtil.currentToast.setText(message);
		}
		SharedToastUtil.currentToast.show();
	}
	
	
}
