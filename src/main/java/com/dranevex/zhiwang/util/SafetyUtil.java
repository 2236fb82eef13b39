/*
 * Native methods from the "safety" library, loaded when the class initializes.
 */
package com.dranevex.zhiwang.util;

public class SafetyUtil {

	static {
		System.loadLibrary("safety");
	}
	
	public native static String getSalt();

	public native static String getPublicKey(boolean useDefault);
}
