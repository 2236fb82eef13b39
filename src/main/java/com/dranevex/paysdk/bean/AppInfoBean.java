/*
 * Holds the host app's name, version name and code, package name and signature value, plus the pay
 * SDK version name; toString prints all six.
 */
package com.dranevex.paysdk.bean;

public final class AppInfoBean {
	public String appName;
	public String appVersionName;
	public int appVersionCode;
	public String appPackageName;
	public String appSign;
	public String paySdkVersionName;

	public String toString() {
		return "AppInfoBean{"
				+ "appName='" + appName + '\''
				+ ", appVersionName='" + appVersionName + '\''
				+ ", appVersionCode=" + appVersionCode
				+ ", appPackageName='" + appPackageName + '\''
				+ ", appSign='" + appSign + '\''
				+ ", paySdkVersionName='" + paySdkVersionName + '\''
				+ '}';
	}
}
