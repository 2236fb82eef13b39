/*
 * Callback through which the SDK delivers a payment result.
 */
package com.dranevex.paysdk;

import com.dranevex.paysdk.bean.PayResult;

public interface PayCallback {
	void onPayResult(PayResult result);
}
