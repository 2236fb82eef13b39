/*
 * Builds the card payment form. A fixed title bar sits above a scrolling column that holds an
 * order summary, a tiled wave strip, the selected bank card (logo, name and a fixed card-type
 * label), five labelled input rows in two groups, an agreement checkbox with a link-coloured
 * label, and a full-width pay button. The constructor does all the work through setupViews, which
 * calls createInputRow for each input row and createDivider between rows and groups. No child is
 * kept in a field. The inputs, buttons and checkbox get fixed ids, so other code finds them by id
 * after construction.
 */
package com.dranevex.paysdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;
import com.dranevex.paysdk.util.DrawableFactory;

public class CardPayFormView extends LinearLayout {

	@SuppressLint("NewApi")
	public CardPayFormView(Context context) {
		super(context);
		setupViews(context);
	}

	// orientation 0 applies the margin on top, otherwise on the left
	private static View createDivider(Context context, int leftMargin, int orientation) {
		// The height of 1 is one raw pixel. The width matches the parent, so a left margin
		// shortens the line from the left instead of moving it.
		View divider = new View(context);
		divider.setBackgroundColor(ColorRes.colorDivider);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		// In mode 0 the value becomes top spacing and the line spans the full width. For example,
		// createDivider(ctx, 16 dp, 0) leaves a 16 dp gap above a full-width line.
		if (orientation == 0)
			params.setMargins(0, leftMargin, 0, 0);
		else
			params.setMargins(leftMargin, 0, 0, 0);
		divider.setLayoutParams(params);
		return divider;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupViews(Context context) {
		setBackgroundColor(ColorRes.background);
		setOrientation(LinearLayout.VERTICAL);
		// Every size comes from the 8 dp unit: a 16 dp side margin, a 72 dp card row and a 48 dp
		// title bar. The 40 dp logo width is also reused as the pay button height.
		int vSpace = DensityUtil.dp2px(context, 8);
		int bankItemTextTopMargin = DensityUtil.dp2px(context, 14);
		int bankItemLeftMargin = 2 * vSpace;
		int checkboxWidth = DensityUtil.dp2px(context, 20);
		int bankItemHeight = 9 * vSpace;
		int bankLogoWidth = DensityUtil.dp2px(context, 40);

		TitleBarView titleBar = new TitleBarView(context, true);
		titleBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, vSpace * 6));
		addView(titleBar);

		// Everything below the title bar scrolls while the title stays fixed. A ScrollView takes a
		// single child, so the rows go into an inner vertical column.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(scrollView);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layout);

		OrderInfoView orderInfoView = new OrderInfoView(context);
		orderInfoView.setId(538251344);
		layout.addView(orderInfoView);

		View wave = new View(context);
		// Tiling needs a BitmapDrawable, hence the cast. REPEAT on both axes repeats the small
		// image across the whole strip, which is vSpace / 2, or 4 dp, high.
		BitmapDrawable wavePx = (BitmapDrawable) DrawableFactory.loadDrawable(context, "ic_wave_px.png");
		wavePx.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		wavePx.setDither(true);
		// setBackground needs API 16, so older releases fall back to the deprecated
		// setBackgroundDrawable. The same split recurs for each button below.
		if (Build.VERSION.SDK_INT < 16)
			wave.setBackgroundDrawable(wavePx);
		else
			wave.setBackground(wavePx);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, vSpace / 2);
		params.setMargins(0, 0, 0, 0);
		wave.setLayoutParams(params);
		layout.addView(wave);

		// Mode 0 with a 16 dp value puts a gap and then a full-width line between the wave and the
		// card block.
		layout.addView(createDivider(context, bankItemLeftMargin, 0));

		RelativeLayout card = new RelativeLayout(context);
		card.setBackgroundColor(-1);
		LayoutParams params1;
		if (bankItemHeight == 0)
			params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		else
			params1 = new LayoutParams(LayoutParams.MATCH_PARENT, bankItemHeight);
		card.setLayoutParams(params1);
		layout.addView(card);

		// The bank name is placed RIGHT_OF this id, so the id has to exist before that rule is
		// built.
		ImageView bankLogoView = new ImageView(context);
		bankLogoView.setId(538251264);
		bankLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// If the logo file is missing, the ImageView stays empty instead of receiving null.
		Bitmap bankLogo = DrawableFactory.loadBitmap(context, "ic_bank_logo.png");
		if (bankLogo != null)
			bankLogoView.setImageBitmap(bankLogo);
		android.widget.RelativeLayout.LayoutParams params2 = new android.widget.RelativeLayout.LayoutParams(bankLogoWidth,
				bankLogoWidth);
		params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params2.setMargins(bankItemLeftMargin, 0, bankItemLeftMargin, 0);
		bankLogoView.setLayoutParams(params2);
		card.addView(bankLogoView);

		TextView bankNameView = new TextView(context);
		bankNameView.setId(538251265);
		bankNameView.setTextSize(17F);
		bankNameView.setTextColor(ColorRes.colorTextPrimary);
		android.widget.RelativeLayout.LayoutParams params3 = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.RIGHT_OF, bankLogoView.getId());
		// The name is not centred vertically. Its 14 dp top margin, with the card-type label
		// stacked under it, fills the 72 dp row.
		params3.setMargins(0, bankItemTextTopMargin, 0, 0);
		bankNameView.setLayoutParams(params3);
		card.addView(bankNameView);

		TextView bankCardInfoView = new TextView(context);
		bankCardInfoView.setTextSize(13F);
		bankCardInfoView.setText("储蓄卡");
		bankCardInfoView.setTextColor(ColorRes.colorTextSecondary);
		android.widget.RelativeLayout.LayoutParams params4 = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// BELOW and ALIGN_LEFT both use the name's id, which puts the label directly under the
		// name with the same left edge.
		params4.addRule(RelativeLayout.BELOW, bankNameView.getId());
		params4.addRule(RelativeLayout.ALIGN_LEFT, bankNameView.getId());
		params4.setMargins(0, vSpace / 3, 0, 0);
		bankCardInfoView.setLayoutParams(params4);
		card.addView(bankCardInfoView);

		// A zero-margin line closes the card block. A mode-0 divider then adds 16 dp of space and
		// a line before the first input group.
		layout.addView(createDivider(context, 0, 0));
		layout.addView(createDivider(context, bankItemLeftMargin, 0));

		// The first group is card number, name and ID number, and the second is phone and SMS
		// code. The mode-1 dividers between rows are inset 16 dp, matching the labels' text
		// padding. A zero-margin line closes each group.
		layout.addView(createInputRow(context, vSpace, 538251266));
		layout.addView(createDivider(context, bankItemLeftMargin, 1));

		layout.addView(createInputRow(context, vSpace, 538251267));
		layout.addView(createDivider(context, bankItemLeftMargin, 1));

		layout.addView(createInputRow(context, vSpace, 538251268));
		layout.addView(createDivider(context, 0, 0));

		layout.addView(createDivider(context, bankItemLeftMargin, 0));

		layout.addView(createInputRow(context, vSpace, 538251269));
		layout.addView(createDivider(context, bankItemLeftMargin, 1));

		layout.addView(createInputRow(context, vSpace, 538251270));
		layout.addView(createDivider(context, 0, 0));

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams params6 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params6.setMargins(0, 2 * vSpace, 0, 0);
		linearLayout.setLayoutParams(params6);
		layout.addView(linearLayout);

		// The checkbox id lets other code read whether the agreement is accepted.
		CheckBox checkbox = new CheckBox(context);
		checkbox.setId(538251332);
		Drawable drawable1 = DrawableFactory.loadDrawable(context, "checkbox_normal.png");
		Drawable drawable2 = DrawableFactory.loadDrawable(context, "checkbox_pressed.png");
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the checked image has to come
		// before the unchecked one. The box starts checked.
		drawable.addState(new int[] { android.R.attr.state_checked }, drawable2);
		drawable.addState(new int[] { -android.R.attr.state_checked }, drawable1);
		drawable.addState(new int[] { 0 }, drawable1);
		checkbox.setButtonDrawable(drawable);
		checkbox.setChecked(true);
		LayoutParams params5 = new LayoutParams(checkboxWidth, checkboxWidth);
		params5.setMargins(bankItemLeftMargin, 0, vSpace, 0);
		checkbox.setLayoutParams(params5);
		linearLayout.addView(checkbox);

		TextView textView1 = new TextView(context);
		textView1.setText("同意");
		textView1.setTextSize(13F);
		textView1.setTextColor(ColorRes.colorTextSecondary);
		LayoutParams params7 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This 4 is a raw pixel value, not dp.
		params7.setMargins(4, 0, 0, 0);
		textView1.setLayoutParams(params7);
		linearLayout.addView(textView1);

		TextView textView2 = new TextView(context);
		// The link text gets its own id, unlike the plain prefix text beside it.
		textView2.setId(538251351);
		textView2.setText("《快捷支付协议》");
		textView2.setTextSize(13F);
		textView2.setTextColor(ColorRes.link);
		linearLayout.addView(textView2);

		// ColorStateList is matched in order. Pressed or focused gives the accent colour, disabled
		// gives #CCCCCC, and the empty set at the end is the default for every other state. The
		// default must stay last, because an empty set matches any state and would otherwise win.
		int[][] state = { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_focused },
				new int[] { -android.R.attr.state_enabled }, new int[] {} };
		int[] color = { ColorRes.accent, ColorRes.accent, Color.parseColor("#CCCCCC"), ColorRes.accent };
		ColorStateList stateList = new ColorStateList(state, color);
		Button schedulePayButton = new Button(context);
		schedulePayButton.setId(538251285);
		schedulePayButton.setText("支付");
		schedulePayButton.setTextSize(20F);
		schedulePayButton.setTextColor(stateList);
		schedulePayButton.setPadding(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT < 16)
			schedulePayButton.setBackgroundDrawable(DrawableFactory.createStateDrawable(context, 10001));
		else
			schedulePayButton.setBackground(DrawableFactory.createStateDrawable(context, 10001));
		// The button height reuses the 40 dp logo size, and 16 dp margins on every side separate
		// it from the screen edges and the checkbox row above.
		LayoutParams params8 = new LayoutParams(LayoutParams.MATCH_PARENT, bankLogoWidth);
		params8.setMargins(bankItemLeftMargin, bankItemLeftMargin, bankItemLeftMargin, bankItemLeftMargin);
		schedulePayButton.setLayoutParams(params8);
		layout.addView(schedulePayButton);
	}

	// type is also used as the id of the row's input field
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static RelativeLayout createInputRow(Context context, int unit, int type) {
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setBackgroundColor(ColorRes.accent);
		// Each row is 5 units tall, which is 40 dp with the 8 dp unit. It holds a fixed-width
		// label, the input field and a clear button.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 5 * unit);
		params.setMargins(0, 0, 0, 0);
		relativeLayout.setLayoutParams(params);
		TextView tip = new TextView(context);
		EditText editText = new EditText(context);
		ImageButton deleteBtn = new ImageButton(context);
		tip.setTextSize(16F);
		tip.setTextColor(ColorRes.colorTextPrimary);
		tip.setGravity(Gravity.CENTER_VERTICAL);
		tip.setPadding(2 * unit, 0, 0, 0);
		// The label is 9 units (72 dp) wide and as tall as the row, since -1 is MATCH_PARENT. Its
		// 16 dp left padding is what the mode-1 dividers line up with.
		android.widget.RelativeLayout.LayoutParams params1 = new android.widget.RelativeLayout.LayoutParams(9 * unit,
				-1);
		tip.setLayoutParams(params1);
		editText.setId(type);
		editText.setBackgroundColor(0);
		editText.setTextSize(15F);
		editText.setTextColor(ColorRes.colorInputText);
		editText.setHintTextColor(ColorRes.colorHint);
		editText.setPadding(2 * unit, 0, 0, 0);
		editText.setSingleLine(true);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		android.widget.RelativeLayout.LayoutParams params2 = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		deleteBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
		deleteBtn.setImageDrawable(DrawableFactory.createStateDrawable(context, 10006));
		// The button is INVISIBLE rather than GONE, so it keeps its place in the layout. In the
		// SMS row the field is anchored LEFT_OF it, so the field does not move when the button
		// appears.
		deleteBtn.setVisibility(View.INVISIBLE);
		deleteBtn.setBackgroundColor(0);
		deleteBtn.setPadding(unit, unit, unit, unit);
		android.widget.RelativeLayout.LayoutParams params3 = new android.widget.RelativeLayout.LayoutParams(4 * unit,
				4 * unit);
		params3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params3.setMargins(0, 0, unit, 0);
		// Each known type gives the label and the clear button their own ids and sets the label
		// text, hint, keyboard and maximum length. An unknown type falls to default: the label
		// gets no text and no id, and the field has no horizontal rule, so it starts at the row's
		// left edge.
		switch (type) {
		default:
			break;

		case 538251266:
			tip.setId(538251271);
			tip.setText("卡号");
			editText.setHint("储蓄卡卡号");
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The card number is capped at 23 characters and uses the number keyboard.
			editText.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(23) });
			deleteBtn.setId(538251345);
			params2.addRule(RelativeLayout.RIGHT_OF, tip.getId());
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;

		case 538251267:
			tip.setId(538251272);
			tip.setText("姓名");
			// No input type or length filter is set, so the name field takes free text of any
			// length on the default keyboard.
			editText.setHint("您的姓名");
			deleteBtn.setId(538251346);
			params2.addRule(RelativeLayout.RIGHT_OF, tip.getId());
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;

		case 538251268:
			tip.setId(538251273);
			tip.setText("身份证");
			editText.setHint("身份证号码");
			// The ID number is capped at 18 characters but keeps the default text keyboard, so
			// letters can be typed as well.
			editText.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(18) });
			deleteBtn.setId(538251347);
			params2.addRule(RelativeLayout.RIGHT_OF, tip.getId());
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;

		case 538251269:
			tip.setId(538251280);
			tip.setText("手机号");
			editText.setHint("银行预留手机号");
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			// TYPE_CLASS_PHONE opens the phone dial pad, and input is capped at 11 characters.
			editText.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(11) });
			deleteBtn.setId(538251348);
			params2.addRule(RelativeLayout.RIGHT_OF, tip.getId());
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;

		case 538251270:
			tip.setId(538251281);
			tip.setText("验证码");
			editText.setHint("请输入短信验证码");
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The code is digits only, at most 6 characters.
			editText.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(6) });
			deleteBtn.setId(538251349);
			params2.addRule(RelativeLayout.RIGHT_OF, tip.getId());
			// This row also holds a get-code button pinned to the right end. The clear button sits
			// LEFT_OF that button, and the field sits LEFT_OF the clear button, so the three
			// controls share the row without overlapping.
			int smsBtnRPadding = 2 * unit;
			int[][] statesColor = { new int[] { android.R.attr.state_pressed },
					new int[] { android.R.attr.state_focused }, new int[] { -android.R.attr.state_enabled },
					new int[] {} };
			int[] color = { ColorRes.codeButton, ColorRes.codeButton, ColorRes.colorHint, ColorRes.codeButton };
			ColorStateList colorStateList = new ColorStateList(statesColor, color);
			Button smsButton = new Button(context);
			smsButton.setId(538251286);
			smsButton.setText("获取验证码");
			smsButton.setTextSize(12F);
			smsButton.setPadding(0, 0, 0, 0);
			smsButton.setTextColor(colorStateList);
			if (Build.VERSION.SDK_INT < 16)
				smsButton.setBackgroundDrawable(DrawableFactory.createStateDrawable(context, 10002));
			else
				smsButton.setBackground(DrawableFactory.createStateDrawable(context, 10002));
			// The button is 30 dp high and three times as wide (90 dp), centred vertically with a
			// 16 dp right margin.
			int smsButtonHeight = DensityUtil.dp2px(context, 30);
			android.widget.RelativeLayout.LayoutParams params4 = new android.widget.RelativeLayout.LayoutParams(
					3 * smsButtonHeight, smsButtonHeight);
			params4.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params4.setMargins(0, 0, smsBtnRPadding, 0);
			smsButton.setLayoutParams(params4);
			relativeLayout.addView(smsButton);
			// These rules read deleteBtn's id, set earlier in this case, and smsButton's id, set
			// just above, so they must come after both setId calls.
			params2.addRule(RelativeLayout.LEFT_OF, deleteBtn.getId());
			params3.addRule(RelativeLayout.LEFT_OF, smsButton.getId());
			break;
		}
		// The params are applied after the switch because each case adds rules to them. Children
		// are added label first, and RelativeLayout draws later children on top of earlier ones.
		editText.setLayoutParams(params2);
		deleteBtn.setLayoutParams(params3);
		relativeLayout.addView(tip);
		relativeLayout.addView(editText);
		relativeLayout.addView(deleteBtn);
		return relativeLayout;
	}
}
