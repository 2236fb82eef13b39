package com.dranevex.zhiwang.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RsaUtil {

	static {
		// The cipher below asks for the "BC" provider by name; register it where it is missing.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

    private RsaUtil() {
		
	}

	public static String encryptToBase64(byte[] bytes) {
		if(bytes == null) {
			return "";
		}
		// URL-safe alphabet with no '=' padding and no line breaks, so the result can go into a URL without escaping
		// and into a header.
		byte[] encrypted = encrypt(bytes);
		if(encrypted == null) {
			return "";
		}
		return Base64.encodeToString(encrypted, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}
	
	public static byte[] encrypt(byte[] bytes) {
		return encryptWithKey(bytes, SafetyUtil.getPublicKey(false));
	}
	
	/**
	 * publicKey is a Base64 X.509 key, used with OAEP (SHA-1) from the "BC" provider. Any failure
	 * is logged and returns null.
	 */
	public static byte[] encryptWithKey(byte[] bytes, String publicKey) {
		try {
			byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
			X509EncodedKeySpec ks = new X509EncodedKeySpec(keyBytes);
			Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey key = kf.generatePublic(ks);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
