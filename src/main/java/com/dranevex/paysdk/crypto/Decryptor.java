package com.dranevex.paysdk.crypto;

import com.dranevex.paysdk.util.DebugLog;

/**
 * Decrypts a cashier reply: Base64, then AES with the key RequestClient.buildRequest encrypts
 * with. That key is a blanked literal (""), kept blank here too: AES refuses an empty key, so
 * every reply fails here and null is returned (the parsers then give beans with empty fields).
 */
public final class Decryptor {
	public static String decrypt(String data) {
		try {
			return AesCipher.decrypt(Base64Util.decode(data), "");
		} catch (Exception e) {
			DebugLog.logError("decrypt failed: " + e);
			return null;
		}
	}
}
