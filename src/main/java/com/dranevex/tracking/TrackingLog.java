/*
 * Thin static wrapper over android.util.Log with one global switch.
 */
package com.dranevex.tracking;

import android.util.Log;

/**
 * Writes log messages under the "CTLog" tag while logging is enabled.
 */
public class TrackingLog {

	/**
	 * Public and mutable, so it can be flipped directly as well as through setEnabled. It starts
	 * out true.
	 */
	public static boolean enabled = true;

	public static void setEnabled(boolean enabled) {
		TrackingLog.enabled = enabled;
	}

    /**
     * Each level returns Log's result when enabled and 0 otherwise.
     */
    public static final int verbose(String msg) {
		if (enabled) {
			return Log.v("CTLog", msg);
		}
		return 0;
	}

    public static final int debug(String msg) {
		if (enabled) {
			return Log.d("CTLog", msg);
		}
		return 0;
	}

    public static final int info(String msg) {
		if (enabled) {
			return Log.i("CTLog", msg);
		}
		return 0;
	}

    public static final int warn(String msg) {
		if (enabled) {
			return Log.w("CTLog", msg);
		}
		return 0;
	}

    public static final int error(String msg) {
		if (enabled) {
			return Log.e("CTLog", msg);
		}
		return 0;
	}
}
