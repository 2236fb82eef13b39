/*
 * Builds a single pressable row for adding a bank card: a left icon, the "添加银行卡" title placed to
 * the icon's right, a right-edge arrow and a 1px bottom divider. All sizes are converted from dp
 * to pixels once at the start. The constructor is the only entry point, and it keeps no references
 * to the child views.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

public final class AddBankCardView extends RelativeLayout {

	@SuppressWarnings("deprecation")
	public AddBankCardView(Context context) {
		super(context, null);

		int margin = DensityUtil.dp2px(context, 16.0f); // 16dp
		int iconSize = DensityUtil.dp2px(context, 40.0f); // 40dp icon size

		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable; both receive the same state drawable.
		if (Build.VERSION.SDK_INT < 16) {
			this.setBackgroundDrawable(DrawableFactory.createStateDrawable(
					context, 10004));
		} else {
			this.setBackground(DrawableFactory.createStateDrawable(context,
					10004));
		}

		ImageView iconView = new ImageView(context);

		// The title's RIGHT_OF rule below refers to this id, so the two values must stay equal.
		iconView.setId(538251315);
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iconView.setImageBitmap(DrawableFactory.loadBitmap(context, "ic_add_bank.png"));

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize,
				iconSize);

		iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); // 居中显示
		// The 16dp margin on all four sides spaces the icon. When the row wraps its content, the
		// 40dp icon plus 16dp above and below gives a height of about 72dp.
		iconParams.setMargins(margin, margin, margin, margin);
		iconView.setLayoutParams(iconParams);
		this.addView(iconView);

		TextView titleView = new TextView(context);
		titleView.setText("添加银行卡");
		titleView.setTextSize(17.0f);
		titleView.setTextColor(ColorRes.colorTextPrimary);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		titleParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		titleParams.addRule(RelativeLayout.RIGHT_OF, 538251315);
		titleView.setLayoutParams(titleParams);
		this.addView(titleView);

		ImageView arrowView = new ImageView(context);

		arrowView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		arrowView.setImageBitmap(DrawableFactory.loadBitmap(context,
				"arrow_right.png"));

		// The arrow reuses margin as its size, a 16dp square, and also as its right margin.
		RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(margin,
				margin);

		arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); // 居右显示
		arrowParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); // 居中显示
		arrowParams.setMargins(0, 0, margin, 0);
		arrowView.setLayoutParams(arrowParams);
		this.addView(arrowView);

		View dividerView = new View(context);

		dividerView.setBackgroundColor(ColorRes.colorDivider);

		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);

		dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		dividerView.setLayoutParams(dividerParams);
		this.addView(dividerView);

	}

}
