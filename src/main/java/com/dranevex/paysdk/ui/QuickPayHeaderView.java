/*
 * Vertical header that stacks an OrderInfoView, a thin tiled wave strip and a "储蓄卡快捷支付" caption.
 * bindOrderInfo and getArrowButton pass straight through to the inner view. setExpanded changes
 * the inner view's rows and arrow directly and keeps its own expanded flag, separate from
 * OrderInfoView's flag. So isExpanded here reflects only calls made on this header.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

public final class QuickPayHeaderView extends LinearLayout {
	
	private Context context;
	
	private OrderInfoView orderInfoView;
	private boolean expanded = false;

	
	@SuppressWarnings("deprecation")
	public QuickPayHeaderView(Context context) {
		super(context, null);
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		
		int unit = DensityUtil.dp2px(context, 8.0f); 	//8dp
		int topPadding = DensityUtil.dp2px(context, 14.0f); 	//14dp
		int leftPadding = unit * 2;

		orderInfoView = new OrderInfoView(context);
		this.addView(orderInfoView);
		
		View waveView = new View(context);

		// The cast throws ClassCastException if loadDrawable returns anything other than a
		// BitmapDrawable.
		BitmapDrawable waveDrawable = (BitmapDrawable) DrawableFactory.loadDrawable(
				context, "ic_wave_px.png");
		
		//用 TileMode.REPEAT 平铺背景
		waveDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// REPEAT on both axes tiles the small image across the strip's full width.
		waveDrawable.setDither(true);

		if (Build.VERSION.SDK_INT < 16) {
			waveView.setBackgroundDrawable(waveDrawable);
		} else {
			waveView.setBackground(waveDrawable);
		}

		// The strip height is unit/2, so 4dp.
		LayoutParams waveParams = new LayoutParams(LayoutParams.MATCH_PARENT, unit/2);
		waveParams.setMargins(0, 0, 0, 0);
		waveView.setLayoutParams(waveParams);
		this.addView(waveView);
		
		
		TextView favorableTextView = new TextView(context);
		favorableTextView.setText("储蓄卡快捷支付");
		favorableTextView.setTextSize(15.0f);
		favorableTextView.setTextColor(ColorRes.colorInputText);
		favorableTextView.setGravity(Gravity.CENTER_VERTICAL);
		favorableTextView.setPadding(leftPadding, topPadding, 0, unit);

		this.addView(favorableTextView);
		
	}

	public void bindOrderInfo(OrderInfo orderInfo) {
		orderInfoView.bindOrderInfo(orderInfo);
	}

	public void setExpanded(boolean expanded) {
		if (expanded) {
			// getTextAt(3) is the order-number row. Index 4 falls to the default, which is the
			// order-time row.
			orderInfoView.getTextAt(3).setVisibility(View.VISIBLE);
			orderInfoView.getTextAt(4).setVisibility(View.VISIBLE);
			orderInfoView.getArrowButton().setImageBitmap(
					DrawableFactory.loadBitmap(context, "arrow_up.png"));
		} else {
			orderInfoView.getTextAt(3).setVisibility(View.GONE);
			orderInfoView.getTextAt(4).setVisibility(View.GONE);
			orderInfoView.getArrowButton().setImageBitmap(
					DrawableFactory
							.loadBitmap(context, "arrow_down.png"));
		}
		this.expanded = expanded;
	}
	
	public boolean isExpanded() {
		return this.expanded;
	}
	
	public ImageButton getArrowButton() {
		return orderInfoView.getArrowButton();
	}

}
