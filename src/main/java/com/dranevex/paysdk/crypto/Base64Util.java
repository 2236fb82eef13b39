/*
 * Base64 encoding and decoding through Android's Base64 with NO_WRAP, so encoded output has no
 * line breaks.
 */
package com.dranevex.paysdk.crypto;

import android.util.Base64;

public final class Base64Util {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.NO_WRAP);
	}
}
