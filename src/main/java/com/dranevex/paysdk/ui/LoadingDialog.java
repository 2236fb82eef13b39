/*
 * Shows a centred, translucent loading box that stays open when touched outside, with
 * LoadingContentView as its content.
 */
package com.dranevex.paysdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import com.dranevex.paysdk.util.DensityUtil;

public final class LoadingDialog extends Dialog {

	public LoadingDialog(Activity activity) {
		super(activity, 1);

		// The window is 72 dp high and four times that (288 dp) wide. An alpha of 0.7 makes the
		// whole window 70% opaque.
		int i = DensityUtil.dp2px(activity, 72);
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawable(null);
		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 0.7F;
		params.height = i;
		params.width = i * 4;
		window.setAttributes(params);
		setCanceledOnTouchOutside(false);

		setContentView(new LoadingContentView(this, activity));
	}
}
