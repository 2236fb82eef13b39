package com.dranevex.zhiwang.ui;

import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

	private long lastClickTime;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// Clicks within 500 ms of the previous one are dropped. Dropped clicks still reset the
		// timer, so steady fast tapping never fires.
		if (currentTime - lastClickTime > 500) {
			onSingleClick(v);
		}
		lastClickTime = currentTime;
	}

	public abstract void onSingleClick(View v);

}
