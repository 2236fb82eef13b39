/*
 * Builds a bank card list row: a bank logo on the left, a check icon at the right edge and a
 * two-line text column to the right of the logo. A bottom divider starts under the text column.
 * The class keeps no fields, so outside code reaches the text lines (ids 538251316 and 538251317)
 * and the check icon (538251318) through their ids. Two static helpers create the image and text
 * children.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

public final class BankCardItemView extends RelativeLayout {

	@SuppressWarnings("deprecation")
	public BankCardItemView(Context context) {
		super(context, null);

		int unit = DensityUtil.dp2px(context, 8.0f);
		// The check icon is 16dp wide (margin) by 13dp high, so it is not square.
		int checkHeight = DensityUtil.dp2px(context, 13.0f);
		int margin = unit * 2;
		int iconSize = DensityUtil.dp2px(context, 40.0f); // iconWidth

		if (Build.VERSION.SDK_INT < 16) {
			this.setBackgroundDrawable(DrawableFactory.createStateDrawable(
					context, 10004));
		} else {
			this.setBackground(DrawableFactory.createStateDrawable(context,
					10004));
		}

		this.addView(createImageView(context, 538251315, iconSize,
				iconSize, "ic_bank_logo.png", false, margin));
		// With alignRight true, the check icon is pinned to the parent's right with only a 16dp
		// right margin.
		this.addView(createImageView(context, 538251318,
				margin, checkHeight, "ic_blue_selected.png", true, margin));

		LinearLayout textLayout = new LinearLayout(context);

		textLayout.setId(538251337);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLayoutParams.setMargins(0, margin, 0, margin);
		// The column sits right of the logo, whose id is set in createImageView. The logo's 16dp
		// right margin supplies the gap.
		textLayoutParams.addRule(RelativeLayout.RIGHT_OF, 538251315);
		textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); // 居中显示
		textLayout.setLayoutParams(textLayoutParams);

		TextView textView = createTextView(context,
				538251316, 17,
				ColorRes.colorTextPrimary, 0);

		textLayout.addView(textView);
		// The second line's top margin is unit/3 with integer division. For example, unit 16px at
		// density 2 gives 5px.
		textView = createTextView(context, 538251317, 13,
				ColorRes.colorTextSecondary, unit / 3);
		textLayout.addView(textView);
		this.addView(textLayout);

		View dividerView = new View(context);

		dividerView.setBackgroundColor(ColorRes.colorDivider); // 最底下的分割线
		LayoutParams dividerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// ALIGN_LEFT on the text column starts the divider at the column's left edge, so it is
		// indented past the logo. MATCH_PARENT still carries it to the right edge.
		dividerParams.addRule(RelativeLayout.ALIGN_LEFT,
				538251337);
		dividerView.setLayoutParams(dividerParams);
		this.addView(dividerView);

	}

	/**
	 * Every image is vertically centered. alignRight chooses between the right edge with only a
	 * right margin, or the default left position with margins on both sides.
	 */
	private static ImageView createImageView(Context context, int id, int width, int height,
			String fileName, boolean alignRight, int margin) {
		ImageView imageView = new ImageView(context);

		imageView.setId(id);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(DrawableFactory.loadBitmap(context, fileName));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
				height);

		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); // 居中显示
		if (alignRight) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); // 居右显示
			params.setMargins(0, 0, (margin), 0); // icon 距离右边的距离
		} else {
			// No horizontal rule is added, so the view sits at the parent's left, and its right
			// margin separates it from views placed RIGHT_OF it.
			params.setMargins(margin, 0, (margin), 0); // icon 距离左右两边的距离
		}

		imageView.setLayoutParams(params);
		return imageView;
	}

	/**
	 * Creates an empty TextView. A topMargin of 0 skips setMargins entirely, so the first line
	 * gets no offset.
	 */
	private static TextView createTextView(Context context, int id, int textSize, int textColor, int topMargin) {
		TextView textView = new TextView(context);

		textView.setId(id);
		textView.setTextSize(textSize);
		textView.setTextColor(textColor);
		
		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (topMargin != 0) { // 两组 TextView 之间的间距
			params.setMargins(0, topMargin, 0, 0);
		}
		textView.setLayoutParams(params);

		return textView;
	}
}
