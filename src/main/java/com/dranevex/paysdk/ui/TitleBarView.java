/*
 * Title bar with a back button on the left, a centered non-clickable "收银台" title, a close button
 * on the right and a light 1px bottom divider. Each of the three text views comes from
 * createTitleButton. The constructor's flag decides whether the back or the close button is GONE.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

/**
 * 标题栏
 */
public final class TitleBarView extends RelativeLayout {
	
	public TitleBarView(Context context, boolean flag) {
		super(context, null);
		
		this.setBackgroundColor(ColorRes.colorBackground);

		int padding = DensityUtil.dp2px(context, 12.0f); // 12dp

		// flag 为 false 时隐藏返回按钮, 为 true 时隐藏关闭按钮
		this.addView(createTitleButton(
				context,
				538251297, ColorRes.colorAccent,
				16, "返回", 15,
				false, true,
				padding, true,
				!flag));

		// The title is not clickable, so it gets no pressed-state background and no horizontal
		// padding.
		this.addView(createTitleButton(
				context,
				538251298, ColorRes.colorTextPrimary,
				20, "收银台", 13,
				false, false,
				0, false, false));

		this.addView(createTitleButton(
				context,
				538251299, ColorRes.colorAccent,
				16, "关闭", 15,
				true, false,
				padding, true,
				flag));

		View dividerView = new View(context);
		dividerView.setBackgroundColor(ColorRes.colorDividerLight);

		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 1);

		dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		dividerView.setLayoutParams(dividerParams);
		this.addView(dividerView);
	}

	/**
	 * enabled sets both clickability and the pressed-state background. verb is passed straight to
	 * addRule with TRUE. padding 0 skips setPadding, and drawable adds the back icon on the left.
	 */
	@SuppressWarnings("deprecation")
	private static TextView createTitleButton(
			Context context,
			int id, int textColor, int textSize, String text,
			int verb, boolean rightAligned, boolean drawable,
			int padding, boolean enabled, boolean gone) {
		
		TextView titleButton = new TextView(context);

		titleButton.setId(id);
		titleButton.setText(text);
		titleButton.setTextSize(textSize);
		titleButton.setTextColor(textColor);
		titleButton.setClickable(enabled);
		titleButton.setGravity(Gravity.CENTER);

		if (gone) {
			titleButton.setVisibility(View.GONE);
		}

		if (enabled) {
			if (Build.VERSION.SDK_INT < 16) {
				titleButton
						.setBackgroundDrawable(DrawableFactory
								.createStateDrawable(context,
										10003));
			} else {
				titleButton.setBackground(DrawableFactory.createStateDrawable(
						context, 10003));
			}
		}

		if (padding != 0) {
			titleButton.setPadding(padding, 0, padding, 0);
		}

		if (drawable) {
			Drawable backIcon = DrawableFactory.loadDrawable(context, "ic_title_back.png");

			// setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
			// first. Here they are 14dp by 19dp.
			backIcon.setBounds(0, 0, DensityUtil.dp2px(context, 14.0f), DensityUtil.dp2px(context, 19.0f));
			titleButton.setCompoundDrawables(backIcon, null, null, null);
		}

		// MATCH_PARENT height makes each button's touch area span the bar's full height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		params.addRule(verb, RelativeLayout.TRUE);
		if (rightAligned) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}

		titleButton.setLayoutParams(params);
		return titleButton;
	}

}
