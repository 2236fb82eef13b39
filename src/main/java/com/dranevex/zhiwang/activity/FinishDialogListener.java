/*
 * Closes the held register activity when any dialog button is clicked; its activity field must be
 * set first.
 */
package com.dranevex.zhiwang.activity;

import android.content.DialogInterface;

class FinishDialogListener implements DialogInterface.OnClickListener {
	RegisterActivity activity;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
