/*
 * SMS code section, from top to bottom: a divider with a 16dp top margin, a 40dp row holding the
 * "验证码" title, a numeric input capped at 6 characters, a hidden clear button and the "获取验证码"
 * button, then a flush bottom divider and a full-width "支付" button. Positions in the row are
 * chained by ids: the send button is at the parent's right, the clear button is LEFT_OF the send
 * button, and the input is RIGHT_OF the title and LEFT_OF the clear button. No listeners are set;
 * getters expose the live views so the owner wires up sending, clearing and paying.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

/**
 * 手机短信验证码
 */
public final class SmsCodeView extends LinearLayout {
	
	private EditText codeInput;
	private Button payButton;
	private Button sendCodeButton;
	private ImageButton clearButton;
	
	@SuppressWarnings("deprecation")
	public SmsCodeView(Context context) {
		super(context, null);
		this.setOrientation(LinearLayout.VERTICAL);
		
		int unit = DensityUtil.dp2px(context, 8.0f); // 8dp
		int padding = unit * 2; // 16dp
		// Both the code row and the pay button use this height.
		int rowHeight = unit * 5; // 40dp
		
		View topDivider = createDivider(context, padding);
		this.addView(topDivider);
		
		RelativeLayout codeRow = new RelativeLayout(context);

		codeRow.setBackgroundColor(ColorRes.colorBackground);
		LayoutParams rowParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		rowParams.setMargins(0, 0, 0, 0);
		codeRow.setLayoutParams(rowParams);
		
		TextView titleView = new TextView(context);
		codeInput = new EditText(context);
		// Starting INVISIBLE rather than GONE keeps the clear button's 32dp space, so the input's
		// right edge does not move when it is shown.
		clearButton = new ImageButton(context);//清空input里的内容
		
		titleView.setTextSize(16.0f);
		titleView.setTextColor(ColorRes.colorTextPrimary);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding(padding, 0, 0, 0);
		// The title's fixed width of 72dp (unit*9) includes its 16dp left padding.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(unit * 9, LayoutParams.MATCH_PARENT);
		titleView.setLayoutParams(titleParams);
		
		codeInput.setId(538251321);
		codeInput.setBackgroundColor(Color.TRANSPARENT);
		codeInput.setTextSize(15.0f);
		codeInput.setTextColor(ColorRes.colorInputText);
		codeInput.setHintTextColor(ColorRes.colorHint);
		codeInput.setPadding(padding, 0, 0, 0);
		codeInput.setSingleLine();
		codeInput.setGravity(Gravity.CENTER_VERTICAL);
		// The MATCH_PARENT width is bounded by the RIGHT_OF and LEFT_OF rules added further down.
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		clearButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		clearButton.setImageDrawable(DrawableFactory.createStateDrawable(context, 10006));
		clearButton.setVisibility(View.INVISIBLE);//默认不显示
		clearButton.setBackgroundColor(Color.TRANSPARENT);
		// An 8dp padding inside a 32dp square leaves 16dp for the icon.
		clearButton.setPadding(unit, unit, unit, unit);
		RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(unit * 4, unit * 4);
		clearParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); //居中显示
		clearParams.setMargins(0, 0, unit, 0);
		
		titleView.setId(538251319);
		titleView.setText("验证码");
		codeInput.setHint("请输入短信验证码");

		codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);//输入类型为数字
		// setFilters replaces any existing filters, and input beyond 6 characters is dropped.
		codeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		clearButton.setId(538251352);
		inputParams.addRule(RelativeLayout.RIGHT_OF, 538251319);
		
		// ColorStateList uses the first matching row in order: pressed, focused, not enabled, then
		// the empty set, which matches anything. So a disabled button that is focused still shows
		// the accent color.
		ColorStateList sendTextColors = new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_pressed }, //按下
				new int[] { android.R.attr.state_focused },
				new int[] { -android.R.attr.state_enabled },
				new int[] {} }, new int[] { 
						ColorRes.colorAccent,
						ColorRes.colorAccent,
						ColorRes.colorHint,
						ColorRes.colorAccent });
		
		sendCodeButton = new Button(context);
		sendCodeButton.setId(538251320);
		sendCodeButton.setText("获取验证码");
		sendCodeButton.setTextSize(12.0f);
		sendCodeButton.setPadding(0, 0, 0, 0);
		sendCodeButton.setTextColor(sendTextColors);
		if (Build.VERSION.SDK_INT < 16) {
			sendCodeButton
					.setBackgroundDrawable(DrawableFactory.createStateDrawable(
							context, 10002));
		} else {
			sendCodeButton.setBackground(DrawableFactory.createStateDrawable(
							context, 10002));
		}
		
		int buttonHeight = DensityUtil.dp2px(context, 30.0f);
		// The send button is 90dp by 30dp (three times its height), vertically centered, with 16dp
		// from the right edge.
		RelativeLayout.LayoutParams sendParams = new RelativeLayout.LayoutParams(buttonHeight * 3, buttonHeight);
		sendParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); // 居中显示
		sendParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		sendParams.setMargins(0, 0, padding, 0);
		sendCodeButton.setLayoutParams(sendParams);
		
		codeRow.addView(sendCodeButton);
		
		// The rules refer to ids, so they work whatever the order the views are added in. The
		// chain runs send, then clear, then input.
		inputParams.addRule(RelativeLayout.LEFT_OF, 538251352);
		clearParams.addRule(RelativeLayout.LEFT_OF, 538251320);
		
		codeInput.setLayoutParams(inputParams);
		clearButton.setLayoutParams(clearParams);

		codeRow.addView(titleView);
		codeRow.addView(codeInput);
		codeRow.addView(clearButton);
		this.addView(codeRow);
		
		// A top margin of 0 makes createDivider skip margins, so this line sits flush under the
		// code row.
		View bottomDivider = createDivider(context, 0);
		this.addView(bottomDivider);
		
		int[][] stateSet = {
				new int[] { android.R.attr.state_pressed }, //按下
				new int[] { android.R.attr.state_focused }, //选中
				new int[] { -android.R.attr.state_enabled }, //禁用
				new int[] {} 
				};//正常
		
		// The text uses the background color in every state except disabled, which shows #CCCCCC.
		// The entries match stateSet row by row.
		int[] payColors = {
				ColorRes.colorBackground,
				ColorRes.colorBackground,
				Color.parseColor("#CCCCCC"),
				ColorRes.colorBackground };
		ColorStateList payTextColors = new ColorStateList(stateSet, payColors);
		payButton = new Button(context);
		payButton.setId(538251328); // 支付按钮
		payButton.setText("支付");
		payButton.setTextSize(20.0f);
		payButton.setTextColor(payTextColors);
		payButton.setPadding(0, 0, 0, 0);
		
		if (Build.VERSION.SDK_INT < 16) {
			payButton.setBackgroundDrawable(DrawableFactory
					.createStateDrawable(context,
							10001));
		} else {
			payButton.setBackground(DrawableFactory.createStateDrawable(
					context,
					10001));
		}

		LayoutParams payParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				rowHeight);
		// The 16dp margin on all sides separates the pay button from the divider above it and from
		// the screen edges.
		payParams.setMargins(padding, padding, padding, padding);
		payButton.setLayoutParams(payParams);
		
		this.addView(payButton);
		
	}
	
	/**
	 * Creates a 1-pixel divider. A topMargin of 0 leaves the margins unset.
	 */
	private static View createDivider(Context context, int topMargin) {
		View divider = new View(context);//分割线
		
		divider.setBackgroundColor(ColorRes.colorDivider);
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		if (topMargin != 0) { // 分割线上的距离
			params.setMargins(0, topMargin, 0, 0);
		}
		divider.setLayoutParams(params);
		
		return divider;
	}
	
	public EditText getCodeInput() {
		return codeInput;
	}
	
	public Button getPayButton() {
		return payButton;
	}
	
	public Button getSendCodeButton() {
		return sendCodeButton;
	}

	public ImageButton getClearButton() {
		return clearButton;
	}
}
