/*
 * Builds one row of a bank list: a square bank logo on the left, a title to its right, a
 * right-pointing arrow at the far right, and a divider along the bottom. All children are created
 * once in the constructor. The getters hand the title, logo and arrow to callers, who fill in the
 * text or replace the image for each row.
 */
package com.dranevex.paysdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

public class BankItemView extends RelativeLayout {

	private TextView titleView;

	private ImageView logoView;

	private ImageView arrowView;

	@SuppressLint("NewApi")
	public BankItemView(Context context) {
		super(context);
		setupViews(context);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setupViews(Context context) {
		// The sizes are given in dp and converted once. The logo is a 30 dp square, the 10 dp
		// vertical margin sits above and below it, and the 16 dp horizontal margin also sizes the
		// arrow.
		int bankLogoSize = DensityUtil.dp2px(context, 30);
		int vMargin = DensityUtil.dp2px(context, 10);
		int hMargin = DensityUtil.dp2px(context, 16);
		// setBackground exists only from API 16, so older releases use the deprecated
		// setBackgroundDrawable, which is why the lint and deprecation warnings are suppressed.
		if (Build.VERSION.SDK_INT < 16)
			setBackgroundDrawable(DrawableFactory.createStateDrawable(context, 10004));
		else
			setBackground(DrawableFactory.createStateDrawable(context, 10004));

		logoView = new ImageView(context);
		// The title is placed RIGHT_OF this id, so the id has to be set before the title's rules
		// are built.
		logoView.setId(538251315);
		logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap logo = DrawableFactory.loadBitmap(context, "ic_bank_logo.png");
		logoView.setImageBitmap(logo);
		android.widget.RelativeLayout.LayoutParams bankLogoParams = new android.widget.RelativeLayout.LayoutParams(
				bankLogoSize, bankLogoSize);
		bankLogoParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// The 30 dp logo plus 10 dp above and below gives a wrapping row a height of about 50 dp,
		// because the other children are only centred vertically or pinned to the bottom.
		bankLogoParams.setMargins(hMargin, vMargin, hMargin, vMargin);
		logoView.setLayoutParams(bankLogoParams);
		addView(logoView);

		titleView = new TextView(context);
		titleView.setTextColor(ColorRes.colorTextPrimary);
		titleView.setTextSize(17F);
		android.widget.RelativeLayout.LayoutParams titleViewParams = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		titleViewParams.addRule(RelativeLayout.RIGHT_OF, logoView.getId());
		titleView.setLayoutParams(titleViewParams);
		addView(titleView);

		arrowView = new ImageView(context);
		arrowView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap arrowRight = DrawableFactory.loadBitmap(context, "arrow_right.png");
		arrowView.setImageBitmap(arrowRight);
		// The arrow is a 16 dp square, the same value as hMargin, and sits 16 dp in from the right
		// edge.
		android.widget.RelativeLayout.LayoutParams arrowParams = new android.widget.RelativeLayout.LayoutParams(hMargin, hMargin);
		arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		arrowParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		arrowParams.setMargins(0, 0, hMargin, 0);
		arrowView.setLayoutParams(arrowParams);
		addView(arrowView);
		View divider = new View(context);
		divider.setBackgroundColor(ColorRes.colorDivider);
		// Width -1 is MATCH_PARENT. Height 1 is one raw pixel rather than a dp value, so the line
		// stays a hairline on every density.
		android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(
				-1, 1);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// The left inset equals the logo's left margin, so the divider starts in line with the
		// logo instead of at the row's edge.
		layoutParams.setMargins(hMargin, 0, 0, 0);
		divider.setLayoutParams(layoutParams);
		addView(divider);
	}

	public final TextView getTitleView() {
		return titleView;
	}

	public final ImageView getLogoView() {
		return logoView;
	}

	public final ImageView getArrowView() {
		return arrowView;
	}
}
