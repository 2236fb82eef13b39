/*
 * Dialog click handler that opens the real-name screen from the held register activity, then
 * finishes that activity; the activity field must be assigned before any click.
 */
package com.dranevex.zhiwang.activity;

import android.content.DialogInterface;

import com.dranevex.zhiwang.activity.buy.RealNameActivity;

class RealNameDialogListener implements DialogInterface.OnClickListener {
	RegisterActivity activity;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// enter into real name operation
		activity.openActivity(RealNameActivity.class);
		activity.finish();
	}
}
