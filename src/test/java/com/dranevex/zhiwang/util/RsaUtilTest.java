package com.dranevex.zhiwang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/**
 * Passwords, card and ID numbers leave the app as salted MD5 (passwords) and then RSA/OAEP with the key of the
 * "safety" library, Base64 URL-safe without padding.
 */
@RunWith(RobolectricTestRunner.class)
public class RsaUtilTest {

    private KeyPair keys;
    private String oldSalt;
    private String oldKey;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // The "safety" stand-in library hands out these two settings; the old values are put back afterwards.
        oldSalt = System.getProperty("safety.salt");
        oldKey = System.getProperty("safety.public.key");
        System.setProperty("safety.salt", "test-salt");
        System.setProperty("safety.public.key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    @After
    public void tearDown() {
        restore("safety.salt", oldSalt);
        restore("safety.public.key", oldKey);
    }

    @Test
    public void saltedPasswordIsEncryptedUrlSafeForTheServerKey() throws Exception {
        String hashed = Md5Util.md5WithSalt("abc123");
        assertEquals(Md5Util.md5("abc123" + "test-salt"), hashed);
        assertNotEquals(Md5Util.md5("abc123"), hashed);

        String sent = RsaUtil.encryptToBase64(hashed.getBytes());
        assertFalse(sent, sent.contains("+") || sent.contains("/") || sent.contains("="));
        assertEquals(hashed, decrypt(sent));
        // OAEP is randomised: the same value never gives the same text twice.
        assertNotEquals(sent, RsaUtil.encryptToBase64(hashed.getBytes()));
        assertEquals("", RsaUtil.encryptToBase64(null));
    }

    private String decrypt(String urlSafeBase64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(cipher.doFinal(Base64.decode(urlSafeBase64, Base64.URL_SAFE | Base64.NO_PADDING)), "UTF-8");
    }

    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }
}
