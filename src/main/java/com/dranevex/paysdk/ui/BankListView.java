package com.dranevex.paysdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.dranevex.paysdk.res.ColorRes;
import com.dranevex.paysdk.util.DensityUtil;

/**
 * Full page: a 48dp title bar over the list.
 */
public class BankListView extends LinearLayout {

	@SuppressLint("NewApi")
	public BankListView(Context context) {
		super(context);
		setupViews(context);
	}

	private void setupViews(Context context) {
		setBackgroundColor(ColorRes.background);
		setOrientation(LinearLayout.VERTICAL);
		int vSpace = DensityUtil.dp2px(context, 8);
		int titleBarHeight = vSpace * 6;

		final TitleBarView titleView = new TitleBarView(context, true);
		titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, titleBarHeight));
		addView(titleView);

		ListView listView = new ListView(context);
		listView.setId(538251300);
		// Zero height plus a null divider removes the list's separators; the rows draw their own.
		// Cache hint 0 keeps the scrolling background transparent, and overscroll is turned off.
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(listView);
	}
}
