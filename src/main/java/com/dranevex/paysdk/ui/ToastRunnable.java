package com.dranevex.paysdk.ui;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Context context;
	final String message;
	
	ToastRunnable(Context context, String text) {
		this.context = context;
		this.message = text;
	}
	
	public final void run() {
		// The first call's context builds the toast. Later calls reuse it and only swap the text,
		// so a toast that is showing updates instead of stacking.
		if (ToastUtil2.currentToast == null) {
			ToastUtil2.currentToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			// 17 is Gravity.CENTER.
			ToastUtil2.currentToast.setGravity(17, 0, 0);
		} else {
			ToastUtil2.currentToast.setDuration(Toast.LENGTH_SHORT);
			ToastUtil2.currentToast.setText(message);
		}
		ToastUtil2.currentToast.show();
	}
	
	
}
