package com.dranevex.zhiwang.ui;

import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

	private long lastClickTime;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// Clicks within getIntervalMillis() (500 ms unless overridden) of the previous one are
		// dropped. Dropped clicks still reset the timer, so steady fast tapping never fires.
		if (currentTime - lastClickTime > getIntervalMillis()) {
			onSingleClick(v);
		}
		lastClickTime = currentTime;
	}

	public abstract void onSingleClick(View v);

	protected int getIntervalMillis() {
		return 500;
	}

}
