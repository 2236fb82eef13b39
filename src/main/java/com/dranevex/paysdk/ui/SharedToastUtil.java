/*
 * Every showToast call with non-empty text posts a ToastRunnable to the main looper, whatever the
 * calling thread. That runnable keeps one Toast in currentToast and reuses it. Null or empty text
 * is dropped before posting.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast 提示
 * 
 * 复用同一个 Toast 实例, 在主线程显示.
 */
public final class SharedToastUtil {
	static Toast currentToast = null;
	private final static Handler mainHandler = new Handler(
			Looper.getMainLooper());

	/**
	 * Toast 静态方法, 简单封装
	 */
	public static void showToast(Context context, String text) {
		if (!TextUtils.isEmpty(text)) {
			mainHandler.post(new ToastRunnable(context, text));
		}
	}
}
