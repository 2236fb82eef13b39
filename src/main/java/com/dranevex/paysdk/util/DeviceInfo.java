/*
 * Reads the host app's label, version and first signing certificate digest from the package
 * manager. Each lookup falls back to an empty string or zero when the package info can't be read.
 */
package com.dranevex.paysdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * The host app's name, version and signing certificate (MD5, upper-case hex), sent as appInfo with
 * every cashier request.
 */
public final class DeviceInfo {
	/**
	 * Returns null when the package is not found; every caller turns that null into a default
	 * value.
	 */
	private static PackageInfo packageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAppName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = packageInfo(context, 0);
		return info == null ? "" : info.versionName;
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = packageInfo(context, 0);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * Only the first signature is hashed; a missing or empty signature array, or a digest failure,
	 * gives an empty string.
	 */
	public static String getAppSign(Context context) {
		PackageInfo info = packageInfo(context, PackageManager.GET_SIGNATURES);
		Signature[] signatures = info == null ? null : info.signatures;
		if (signatures == null || signatures.length == 0) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes negative bytes print as two hex digits, e.g. byte -1
				// gives FF.
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
