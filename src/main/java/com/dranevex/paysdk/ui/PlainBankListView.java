/*
 * Wraps one ListView that fills this layout, with id 538251353 so it can be found by id. No
 * adapter or listener is set here.
 */
package com.dranevex.paysdk.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 银行卡列表
 */
public final class PlainBankListView extends LinearLayout {
	
	public PlainBankListView(Context context) {
		super(context, null);
		ListView listView = new ListView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		listView.setId(538251353);
		listView.setLayoutParams(params);
		this.addView(listView);
	}

}
