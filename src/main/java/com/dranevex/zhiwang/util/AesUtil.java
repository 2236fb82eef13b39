/*
 * Encrypts text into Base64 AES ciphertext and decrypts it back, deriving the key from a string
 * through its MD5 hex digest. Both encrypt and decrypt fix the mode to "A2", so both use CBC with
 * the shared all-zero IV. Ciphertext from encrypt can therefore be read by decrypt when given the
 * same key string. Failures inside the try blocks are printed and returned as null rather than
 * thrown.
 */
package com.dranevex.zhiwang.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * Sixteen bytes, the AES block size that CBC needs for its IV; the shown code only reads it.
     */
    private static byte[] zeroIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encrypt(String data, String key) {
        return encryptWithMode(data, key, "A2");
    }

    // Mode "A2" selects AES/CBC with a zero IV; any other mode uses the provider's default AES transformation.
    public static String encryptWithMode(String data, String key, String mode) {
        try {
            byte[] bytesToEncrypt = data.getBytes("utf-8");
            byte[] aesKeyBytes = aesKeyFromString(key);
            SecretKeySpec aesKey = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance(mode.equalsIgnoreCase("A2") ? "AES/CBC/PKCS5Padding" : "AES");
            if (mode.equalsIgnoreCase("A2")) {
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(zeroIv));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            }
            // Base64.DEFAULT wraps lines and ends with a newline, so the returned string may
            // contain line breaks.
            return Base64.encodeToString(cipher.doFinal(bytesToEncrypt), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String data, String key) {
        // The test and the regex both match a literal backslash followed by "n" (two characters),
        // not a newline character, and each match becomes one space.
        if (data.contains("\\n")) {
            data = data.replaceAll("\\\\n", " ");
        }
        // Decryption always runs in mode "A2" with a null IV, so decryptBytes falls back to
        // zeroIv. A key that yields bad padding makes decryptBytes return null, and that null is
        // passed on.
        byte[] bytesDecrypted = decryptBytes(Base64.decode(data, Base64.DEFAULT), aesKeyFromString(key), "A2", null);
        if (bytesDecrypted != null) {
            return new String(bytesDecrypted);
        }
        return null;
    }

    /**
     * Chooses the transformation the same way encryptWithMode does; iv is consulted only in "A2"
     * mode, with zeroIv used when it is null.
     */
    private static byte[] decryptBytes(byte[] bytes, byte[] aesKeyBytes, String mode, byte[] iv) {
        try {
            SecretKeySpec aesKey = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance(mode.equalsIgnoreCase("A2") ? "AES/CBC/PKCS5Padding" : "AES");
            if (mode.equalsIgnoreCase("A2")) {
                if (iv == null) {
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(zeroIv));
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
                }
            } else {
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
            }
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The AES key is the raw 16 bytes of the MD5 hex digest of the given string.
    private static byte[] aesKeyFromString(String keyStr) {
        return hexToBytes(Md5Util.md5(keyStr));
    }

    /**
     * Each pair of hex digits becomes one byte as high nibble shifted left 4 plus low nibble: "3f"
     * gives 3<<4 + 15 = 63, and "ff" gives 255, which casts to -1. The string must have an even
     * length, or the read at i + 1 runs past its end.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[(len / 2)];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
