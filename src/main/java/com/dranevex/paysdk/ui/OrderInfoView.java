/*
 * Order summary panel with four single-line rows (product, amount, order number, order time), each
 * stacked below the previous by a BELOW rule, plus a top-right arrow button. Every row starts with
 * the same placeholder HTML, and bindOrderInfo replaces all four with label/value HTML.
 * setExpanded shows or hides the last two rows, swaps the arrow image and records the state in
 * expanded. No click listener is set here; the owner gets the button through getArrowButton.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.paysdk.bean.OrderInfo;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

/**
 * 订单信息
 * 
 * 展开状态和未展开状态的 UI
 */
public final class OrderInfoView extends RelativeLayout {
	
	/**
	 * 子元素
	 */
	private TextView productText;
	private TextView amountText;
	private TextView orderNoText;
	private TextView orderTimeText;
	
	/**
	 * 展开按钮
	 */
	private ImageButton arrowButton;
	
	/**
	 * Starts false to match the constructor, which creates the order-number and order-time rows
	 * GONE and loads arrow_down.
	 */
	private boolean expanded = false;
	/**
	 * Kept so setExpanded can load the arrow bitmaps after construction.
	 */
	private Context context;
	
	@SuppressWarnings("deprecation")
	public OrderInfoView(Context context) {
		super(context, null);
		
		this.context = context;
		this.setBackgroundColor(ColorRes.colorBackground);
		
		int unit = DensityUtil.dp2px(context, 8.0f); // 8dp
		this.setPadding(0, 0, 0, unit*2);
		
		// belowId 0 means no BELOW rule is added, so the product row sits at the top. isFirst
		// gives it the larger top margin.
		productText = createRow(context, 538251333, 0, unit, true, false);
		this.addView(productText);

		amountText = createSimpleRow(context, 538251334, 538251333, unit, false);
		this.addView(amountText);
		
		// The order-number and order-time rows start GONE, which is the collapsed state.
		orderNoText = createSimpleRow(context, 538251335, 538251334, unit, true);
		this.addView(orderNoText);
		
		orderTimeText = createSimpleRow(context, 538251336, 538251335, unit, true);
		this.addView(orderTimeText);

		
		arrowButton = new ImageButton(context);
		arrowButton.setId(538251329);
		arrowButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		arrowButton.setImageBitmap(DrawableFactory.loadBitmap(context,
				"arrow_down.png"));
		arrowButton.setBackgroundColor(Color.TRANSPARENT);

		LayoutParams arrowButtonLp = new RelativeLayout.LayoutParams(
				unit * 4, unit * 4);// 显示的图片的大小
		arrowButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		arrowButtonLp.setMargins(0, unit * 2, unit, 0);// 距离上边和右边的距离
		arrowButton.setLayoutParams(arrowButtonLp);
		this.addView(arrowButton);
	}

	
	private static TextView createSimpleRow(Context context,int id,  int belowId, int unit, boolean gone) {
		return createRow(context, id, belowId, unit, false, gone);
	}
	private static TextView createRow(Context context, int id, int belowId, int unit, boolean isFirst, boolean gone) {
		TextView rowText = new TextView(context);

		rowText.setId(id);
		rowText.setTextSize(14.0f);
		// This placeholder shows until bindOrderInfo replaces the text.
		rowText.setText(Html.fromHtml("<html>" + "<body>"
				+ "<p>订单信息:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<b><font color=\""
				+ "#fa9600" + "\">测试订单</b></p>" + "</body>"
				+ "</html>"));
		rowText.setSingleLine(true);

		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The first row's top margin is 2*unit; other rows use unit*1.3 truncated to int. For
		// example, unit 16px gives 20.8, which becomes 20px.
		params.setMargins(unit*2, isFirst? unit*2 : (int)(unit*1.3), 0, 0); // 距离左边和上边的距离
		
		if (belowId != 0) {
			params.addRule(RelativeLayout.BELOW, belowId);
		}
		rowText.setLayoutParams(params);
		if (gone) {
			rowText.setVisibility(View.GONE);
		}
		

		return rowText;
	}

	/**
	 * The label is followed by a colon and five non-breaking spaces, and the value is bold. With
	 * highlight set, the value is also wrapped in an orange #fa9600 font. Values are inserted into
	 * the markup as-is by String.format.
	 */
	private static String formatRowHtml(String label, String value, boolean highlight) {
		return highlight ? String
				.format("<html>"
						+ "<body>"
						+ "<p><spaa><font color=\"#333333\">%s:</spaa>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b><font color=\""
						+ "#fa9600" + "\">%s</b></p>"
						+ "</body>" + "</html>", label, value) : String.format(
				"<html>" + "<body>"
						+ "<p><font color=\"#333333\">%s:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>%s</b></p>"
						+ "</body>" + "</html>", label, value);
	}
	
	/**
	 * Indices 1 to 3 map to product, amount and order number. Any other index, including 0, 4 and
	 * negatives, returns the order-time row.
	 */
	public TextView getTextAt(int index) {
		TextView textView;
		
		switch (index) {
		case 1:
			textView = productText;
			break;
		case 2:
			textView = amountText;
			break;
		case 3:
			textView = orderNoText;
			break;
		default:
			textView = orderTimeText;
			break;
		}
		
		return textView;
	}
	
	/**
	 * 显示订单信息
	 * 
	 * @param orderInfo 订单
	 */
	public void bindOrderInfo(OrderInfo orderInfo) {
		// A null orderInfo throws NullPointerException on the first field read. Only the amount
		// row is highlighted.
		productText.setText(Html.fromHtml(formatRowHtml("商品信息", orderInfo.productName,
				false)));
		// The amount is string-concatenated, so 12.5 is shown as "12.5元".
		amountText.setText(Html.fromHtml(formatRowHtml("应付金额",
				orderInfo.amount + "元", true)));
		orderNoText.setText(Html.fromHtml(formatRowHtml("订单编号",
				orderInfo.orderNo, false)));
		orderTimeText.setText(Html.fromHtml(formatRowHtml("订单时间",
				orderInfo.orderTime, false)));
	}
	
	/**
	 * The current state is not checked; every call reloads the arrow bitmap and resets visibility.
	 */
	public void setExpanded(boolean expanded) {
		if (expanded) {
			orderNoText.setVisibility(View.VISIBLE);
			orderTimeText.setVisibility(View.VISIBLE);
			arrowButton.setImageBitmap(DrawableFactory.loadBitmap(context, "arrow_up.png"));
		} else {
			orderNoText.setVisibility(View.GONE);
			orderTimeText.setVisibility(View.GONE);
			arrowButton.setImageBitmap(DrawableFactory.loadBitmap(context, "arrow_down.png"));
		}
		this.expanded = expanded;
	}
	
	public boolean isExpanded() {
		return this.expanded;
	}
	
	public ImageButton getArrowButton() {
		return arrowButton;
	}
}
