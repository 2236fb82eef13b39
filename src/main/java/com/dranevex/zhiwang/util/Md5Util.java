/*
 * Computes an MD5 digest of a string, optionally followed by salt bytes, and renders it as
 * lowercase hexadecimal. The salted variant takes its salt from SafetyUtil.
 */
package com.dranevex.zhiwang.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String input) {
        return md5(input, null);
    }

    public static String md5(String input, String salt) {
        StringBuffer sb = new StringBuffer("");
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes() with no argument encodes in the platform default charset.
            md5.update(input.getBytes());
            if (salt != null) {
                // Updating with the salt after the input hashes the concatenation input+salt.
                md5.update(salt.getBytes());
            }
            byte[] b = md5.digest();

            for (int offset = 0, bLen = b.length; offset < bLen; offset++) {
                // Maps the signed byte to 0..255 and pads to two digits: byte -1 becomes 255 and
                // then "ff", and byte 10 becomes "0a". Sixteen digest bytes yield 32 characters.
                int i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(i));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }

        // If MD5 is unavailable, nothing was appended and the empty string is returned.
        return sb.toString();
    }

    public static String md5WithSalt(String input) {
        return md5(input, SafetyUtil.getSalt());
    }

}
