package com.dranevex.paysdk.callback;

import com.dranevex.paysdk.PayCallback;
import com.dranevex.paysdk.bean.PayResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the callbacks registered through PaySdk.registerCallback and hands each payment result to
 * them.
 */
public final class CallbackManager {
	private final List<PayCallback> callbacks = new ArrayList<PayCallback>();

	public void register(PayCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void onPayResult(PayResult result) {
		for (PayCallback callback : new ArrayList<PayCallback>(callbacks)) {
			callback.onPayResult(result);
		}
	}
}
