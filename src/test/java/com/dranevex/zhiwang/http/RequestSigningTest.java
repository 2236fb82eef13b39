/*
 * Checks how QxfRequest signs requests and how RequestManager encrypts sensitive params. Each test
 * installs a fresh RSA public key and a known salt as system properties before it runs, and
 * tearDown puts the previous values back. The signature tests rebuild sn themselves as md5 of the
 * encoded param string plus the salt. The encryption test decrypts each protected value with the
 * matching private key. These checks depend on setUp having run, because the library reads the key
 * and the salt from the properties.
 */
package com.dranevex.zhiwang.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.volley.Request;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.util.Md5Util;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * How every request is signed (sorted, URL-encoded params, timestamp, sn = md5(params + salt); GET in the query,
 * POST in the headers) and how the sensitive params are RSA-encrypted before signing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class RequestSigningTest {

    private static final String URL = "http://127.0.0.1:1/api/product";
    /**
     * A new pair per test: the public half goes to the library, and the private half is used only
     * by decrypt.
     */
    private KeyPair keys;
    /**
     * The values found before the test, null when a property was unset; restore uses null to clear
     * it.
     */
    private String oldSalt;
    private String oldKey;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // The "safety" stand-in library reads these two settings; the old values are put back afterwards.
        oldSalt = System.getProperty("safety.salt");
        oldKey = System.getProperty("safety.public.key");
        System.setProperty("safety.salt", "test-salt");
        // X.509-encoded public key as one line of standard Base64, which is the form the property
        // carries.
        System.setProperty("safety.public.key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    @After
    public void tearDown() {
        restore("safety.salt", oldSalt);
        restore("safety.public.key", oldKey);
    }

    @Test
    public void getKeepsTheQueryTheAddressAlreadyHas() {
        // The address already has a query, so the signed params must be appended with & rather
        // than ?.
        QxfRequest request = new QxfRequest(Request.Method.GET, URL + "?page=2", null);
        request.signAndBuildUrl(new HashMap<String, String>());
        // With no params given, timestamp is the first added key.
        assertTrue(request.getUrl(), request.getUrl().startsWith(URL + "?page=2&timestamp="));
    }

    @Test
    public void getPutsSortedEncodedParamsAndSignatureInTheQuery() throws Exception {
        QxfRequest request = new QxfRequest(Request.Method.GET, URL, null);
        Map<String, String> params = new HashMap<>();
        // The space must come out URL-encoded as +, and the null value as an empty string.
        params.put("phone", "138 0000");
        params.put("empty", null);
        request.signAndBuildUrl(params);

        String url = request.getUrl();
        // Keys are sorted, so empty comes before phone, and timestamp follows them.
        assertTrue(url, url.startsWith(URL + "?empty=&phone=138+0000&timestamp="));
        // sn is the last parameter, so everything between ? and &sn= is the signed string, e.g.
        // empty=&phone=138+0000&timestamp=<t>, which is hashed with test-salt appended.
        int sn = url.lastIndexOf("&sn=");
        String paramString = url.substring(URL.length() + 1, sn);
        assertEquals(md5(paramString + "test-salt"), url.substring(sn + 4));
        // GET sends no params in headers, and Volley needs a map, not null.
        assertTrue(request.getHeaders().isEmpty());
        // The cache key leaves the timestamp out, so equal params hit the same entry.
        assertEquals(md5(URL + "{\"empty\":\"\",\"phone\":\"138 0000\"}"), request.getCacheKey());
    }

    @Test
    public void postPutsParamsAndSignatureInTheHeaders() throws Exception {
        QxfRequest request = new QxfRequest(Request.Method.POST, URL, null);
        Map<String, String> params = new HashMap<>();
        params.put("feedback", "ok");
        request.signAndBuildUrl(params);

        // POST leaves the URL as given and moves everything into the headers.
        assertEquals(URL, request.getUrl());
        Map<String, String> headers = request.getHeaders();
        assertEquals("ok", headers.get("feedback"));
        // The same sorted key=value form is rebuilt from the header values, using the timestamp
        // the request chose.
        String paramString = "feedback=ok&timestamp=" + headers.get("timestamp");
        assertEquals(md5(paramString + "test-salt"), headers.get("sn"));
    }

    @Test
    public void sensitiveParamsAreEncryptedAndMarked() throws Exception {
        Map<String, String> params = new HashMap<>();
        // Passwords are first hashed with the library's salt.
        assertEquals(md5("abc123" + "test-salt"), Md5Util.md5WithSalt("abc123"));
        params.put("password", "pwd-md5");
        params.put("trade_password", "123456");
        params.put("bank_card_number", "6222000011112222");
        params.put("id_card_number", "110101199001011234");
        params.put("new_password", "new");
        params.put("old_password", "old");
        params.put("phone", "13800000000");
        // clearCache changes the given map in place, and the checks below read the results from
        // that same map.
        RequestManager.clearCache(URL, params);

        for (String key : new String[]{"password", "trade_password", "bank_card_number", "id_card_number",
                "new_password", "old_password"}) {
            String sent = params.get(key);
            // The values are URL-safe Base64 without padding, so none may contain + or / or end
            // with =.
            assertFalse(key, sent.contains("+") || sent.contains("/") || sent.endsWith("="));
            assertEquals(key, expectedPlain(key), decrypt(sent));
        }
        assertEquals("13800000000", params.get("phone"));
        // encrypt_type is "1" when any sensitive key was present; phone is left as plain text.
        assertEquals("1", params.get("encrypt_type"));

        // insurance_secret_code is sent as given but still marks the request as encrypted.
        Map<String, String> insurance = new HashMap<>();
        insurance.put("insurance_secret_code", "9876");
        RequestManager.clearCache(URL, insurance);
        assertEquals("9876", insurance.get("insurance_secret_code"));
        assertEquals("1", insurance.get("encrypt_type"));

        Map<String, String> plain = new HashMap<>();
        plain.put("product_id", "7");
        RequestManager.clearCache(URL, plain);
        // With nothing sensitive, encrypt_type is still added, as "0".
        assertEquals("0", plain.get("encrypt_type"));
        assertNotEquals(null, plain.get("product_id"));
    }

    /**
     * Returns the plain value the test stored under each key; the default branch serves
     * old_password, the only key left in the loop.
     */
    private static String expectedPlain(String key) {
        switch (key) {
            case "password": return "pwd-md5";
            case "trade_password": return "123456";
            case "bank_card_number": return "6222000011112222";
            case "id_card_number": return "110101199001011234";
            case "new_password": return "new";
            default: return "old";
        }
    }

    private String decrypt(String urlSafeBase64) throws Exception {
        // OAEP with SHA-1 and MGF1 from BouncyCastle must match the library's padding, or doFinal
        // throws and the test fails.
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // The flags mirror the encoding checked above: URL-safe alphabet and no trailing =.
        return new String(cipher.doFinal(Base64.decode(urlSafeBase64, Base64.URL_SAFE | Base64.NO_PADDING)), "UTF-8");
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // BigInteger(1, ...) reads the digest as positive, and %032x pads it back to 32 hex
        // digits, so a digest whose first byte is 0x0a prints as "0a..." rather than "a...".
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void restore(String name, String value) {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }
}
