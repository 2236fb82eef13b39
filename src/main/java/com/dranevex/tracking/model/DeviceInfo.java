/*
 * Collects device, app, network and telephony facts into public fields once, in the constructor.
 * Each value falls back to an empty string, or appbuild to 0, when its source can't be read. The
 * kept context lets isWifiConnected read the live network state later.
 */
package com.dranevex.tracking.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and app facts sent with every upload.
 */
public class DeviceInfo {
	public String screenresolution;
	public String appversion;
	public int appbuild;
	public String network_type;
	public String network_class;
	public String wifissid;
	public String os;
	public String brand;
	public String modelname;
	public String friendlyname;
	public String carrier;
	public String sim;
	public String imei;
	public String phone_type;

	private Context context;

	public DeviceInfo(Context context) {
		// Keeps the application context when there is one, so the object doesn't hold an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width and height in pixels in the current orientation, e.g. "1080*1920".
		screenresolution = dm.widthPixels + "*" + dm.heightPixels;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appversion = pi.versionName;
			appbuild = pi.versionCode;
		} catch (Exception e) {
			// appbuild stays at its default 0.
			appversion = "";
		}
		os = "Android " + Build.VERSION.RELEASE;
		brand = Build.BRAND;
		modelname = Build.MODEL;
		friendlyname = Build.MANUFACTURER + " " + Build.MODEL;
		wifissid = "";
		// Reads this.context, so it must come after that field is set.
		readNetwork();
		carrier = "";
		sim = "";
		imei = "";
		phone_type = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// String.valueOf turns a null reply into the text "null" rather than an empty
				// string.
				carrier = String.valueOf(tm.getNetworkOperatorName());
				sim = String.valueOf(tm.getSimOperator());
				phone_type = String.valueOf(tm.getPhoneType());
				// Last on purpose: without the phone permission this call throws, and carrier, sim
				// and phone_type set above keep their values.
				imei = String.valueOf(tm.getDeviceId());
			}
		} catch (Exception e) {
			// without the phone permission the ids stay empty
		}
	}

	private void readNetwork() {
		network_type = "";
		network_class = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				network_type = String.valueOf(info.getTypeName());
				// A null subtype name becomes an empty string.
				network_class = info.getSubtypeName() == null ? "" : info.getSubtypeName();
			}
		} catch (Exception e) {
			// no network state permission
		}
	}

	/**
	 * wifissid starts empty; only this setter fills it.
	 */
	public void setWifiSSID(String ssid) {
		this.wifissid = ssid;
	}

	/**
	 * Reads the connection at call time, not the fields set in the constructor.
	 */
	public boolean isWifiConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}
}
