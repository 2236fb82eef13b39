/*
 * Builds a white vertical page: a title bar on top and, below it, a ListView without separators
 * that other code reaches through its fixed id.
 */
package com.dranevex.paysdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.dranevex.paysdk.util.DensityUtil;

public final class BankListPageView extends LinearLayout {

	@SuppressLint("NewApi")
	public BankListPageView(Context context) {
		super(context, null);
		// -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
		setBackgroundColor(-1);
		setOrientation(LinearLayout.VERTICAL);

		// The title bar height is six 8 dp units, which is 48 dp.
		int i = 6 * DensityUtil.dp2px(context, 8);
		final TitleBarView titleBar = new TitleBarView(context, true);
		titleBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, i));
		addView(titleBar);

		ListView listView = new ListView(context);
		listView.setId(538251330);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(listView);
	}
}
