/*
 * Provides the content of the loading dialog: a white loading text centred in the view, with a
 * spinning progress bar to its left, centred vertically.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class LoadingContentView extends RelativeLayout {

	final LoadingDialog dialog;

	public LoadingContentView(LoadingDialog dialog, Context context) {
		super(context, null);
		this.dialog = dialog;

		TextView textView = new TextView(context);
		// The progress bar is placed LEFT_OF this id, so the id has to be set before that rule is
		// built.
		textView.setId(538251331);
		textView.setText("加载中……");
		textView.setTextSize(15F);
		textView.setTextColor(-1);
		android.widget.RelativeLayout.LayoutParams textViewLp = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textView.setLayoutParams(textViewLp);
		addView(textView);

		ProgressBar progressBar = new ProgressBar(context);
		android.widget.RelativeLayout.LayoutParams progressBarlp = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarlp.addRule(RelativeLayout.LEFT_OF, textView.getId());
		progressBarlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// The 80 is in raw pixels, not dp, so the gap between the spinner and the text changes
		// with screen density.
		progressBarlp.setMargins(0, 0, 80, 0);
		progressBar.setLayoutParams(progressBarlp);
		addView(progressBar);
	}
}
