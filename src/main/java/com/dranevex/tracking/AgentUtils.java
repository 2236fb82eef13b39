package com.dranevex.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers of the tracking agent: page names, session ids, manifest meta-data and value encoding.
 */
public class AgentUtils {

	/**
	 * The activity's class name; empty for any other context.
	 */
	public static String getPageName(Context context) {
		if (context instanceof Activity) {
			return context.getClass().getSimpleName();
		}
		return "";
	}

	/**
	 * 32 hex characters, the width of the session_id columns.
	 */
	public static String generateSessionId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The application's manifest meta-data; an empty bundle when there is none.
	 */
	public static Bundle readMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData;
			}
		} catch (Exception e) {
			TrackingLog.error("read meta data failed: " + e.getMessage());
		}
		return new Bundle();
	}

	/**
	 * The map as a JSON object text, read back with new JSONObject.
	 */
	public static String encode(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * URL-encodes a value as UTF-8; null gives an empty string.
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
