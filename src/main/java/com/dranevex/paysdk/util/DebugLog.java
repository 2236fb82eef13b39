/*
 * Writes info and error messages to the Android log under one tag, only while PaySdk.debugMode is
 * true.
 */
package com.dranevex.paysdk.util;

import android.util.Log;

import com.dranevex.paysdk.PaySdk;

public final class DebugLog {
	public static void logInfo(String info) {
		if (PaySdk.debugMode) {
			Log.i("PAY_SDK", info);
		}
	}

	public static void logError(String error) {
		if (PaySdk.debugMode) {
			Log.e("PAY_SDK", error);
		}
	}

}
