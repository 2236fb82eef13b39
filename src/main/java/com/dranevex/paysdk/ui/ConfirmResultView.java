/*
 * Builds a white result screen. A title bar without a back button sits at the top, and a
 * full-width button is centred in the screen. Stacked just above that button is a centred column
 * with a square image and two single-line texts. The image and texts get fixed ids but no content
 * here, so other code fills them in by looking up those ids.
 */
package com.dranevex.paysdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

public class ConfirmResultView extends RelativeLayout {

	@SuppressLint("NewApi")
	public ConfirmResultView(Context context) {
		super(context);
		setupViews(context);
	}

	/**
	 * Returns a centred single-line text with the given top margin. It uses LinearLayout params
	 * because its callers add it to the vertical column. The size is in sp, since the one-argument
	 * setTextSize uses scaled pixels.
	 */
	private static TextView createTextView(Context context, int id, int size, int color,
			int topMarginInterval) {
		TextView textView = new TextView(context);
		textView.setId(id);
		textView.setTextSize(size);
		textView.setTextColor(color);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, topMarginInterval, 0, 0);
		textView.setLayoutParams(params);
		return textView;
	}

	@SuppressLint("NewApi")
	private void setupViews(Context context) {
		setBackgroundColor(-1);
		// Every size comes from the 8 dp unit: 16 dp side margins, a 40 dp button height, an 80 dp
		// image square and a 48 dp title bar.
		int i = DensityUtil.dp2px(context, 8);
		int hMargin = i * 2;
		int vMargin = i * 5;
		int size = i * 10;
		final TitleBarView titleView = new TitleBarView(context, false);
		titleView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, i * 6));
		addView(titleView);
		Button button = new Button(context);
		button.setId(538251287);
		button.setText("完成");
		button.setTextSize(20F);
		button.setTextColor(-1);
		button.setPadding(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT < 16)
			button.setBackgroundDrawable(DrawableFactory.createStateDrawable(context, 10001));
		else
			button.setBackground(DrawableFactory.createStateDrawable(context, 10001));
		android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, vMargin);
		// The button, not the message, is centred in the screen. The column is laid out ABOVE it,
		// so the image and texts sit just over the screen's middle.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layoutParams.setMargins(hMargin, hMargin, hMargin, 0);
		button.setLayoutParams(layoutParams);
		addView(button);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		android.widget.RelativeLayout.LayoutParams params3 = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// This rule needs the button's id, which is set above. The 16 dp bottom margin separates
		// the column from the button.
		params3.addRule(RelativeLayout.ABOVE, button.getId());
		params3.setMargins(hMargin, 0, hMargin, hMargin);
		linearLayout.setLayoutParams(params3);
		addView(linearLayout);

		ImageView imageView = new ImageView(context);
		imageView.setId(538251288);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(size, size);
		imageView.setLayoutParams(params2);
		linearLayout.addView(imageView);

		linearLayout.addView(createTextView(context, 538251289, 17, ColorRes.colorTextPrimary, i));
		linearLayout.addView(createTextView(context, 538251296, 13, ColorRes.colorTextSecondary, i));
	}
}
