package com.dranevex.share.entities;

import android.os.Bundle;

/**
 * What is shared: the parameters handed to the platform's SDK.
 */
public class ShareEntity {
	protected final Bundle params = new Bundle();

	public Bundle getParams() {
		return params;
	}
}
