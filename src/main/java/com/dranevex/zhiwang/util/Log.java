/*
 * Wraps android.util.Log so that output is written only while the static enabled flag is true.
 * Otherwise each method skips logging and returns 0. The forms without a tag use the fixed tag
 * "qxh".
 */
package com.dranevex.zhiwang.util;

public final class Log {
	/**
	 * Every method checks this gate first. It starts false.
	 */
	private static boolean enabled = false;

	// 去构造
	private Log() {
	}

	/**
	 * 记录Debug信息
	 * 
	 * @param tag
	 *            类名或tag
	 * @param msg
	 *            日记内容
	 * @return >=0 成功
	 */
	public static int debug(String tag, String msg) {
		if (enabled) {
			return android.util.Log.d(tag, msg);
		}
		return 0;
	}

	public static int debug(String msg) {
		if (enabled) {
			return android.util.Log.d("qxh", msg);
		}
		return 0;
	}

	public static int info(String tag, String msg) {
		if (enabled) {
			return android.util.Log.i(tag, msg);
		}
		return 0;

	}

	public static int error(String msg) {
		// Delegates so that the enabled check lives in one place.
		return error("qxh", msg);
	}

	public static int error(String tag, String msg) {
		if (enabled) {
			return android.util.Log.e(tag, msg);
		}
		return 0;

	}

	public static int error(String tag, String msg, Throwable tr) {
		if (enabled) {
			return android.util.Log.e(tag, msg, tr);
		}
		return 0;

	}
}
