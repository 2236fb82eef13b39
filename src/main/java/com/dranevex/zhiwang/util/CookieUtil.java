/*
 * Keeps the WebView cookies for one url in step with the app's login session. syncCookies reads
 * the url's current cookies into the static name-to-Cookie cache and reads its SESS value. When
 * the user is logged out, or SESS differs from the app's session id, it wipes every WebView
 * cookie. It then sets SESS, _lmt_guid and, for some hosts, zw_guid in the cache, and writes every
 * cached cookie back for that url. The cache is shared static state, so parseCookieString must run
 * before setSessionCookies, which updates the parsed entries in place.
 */
package com.dranevex.zhiwang.util;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.dranevex.zhiwang.QxfApplication;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CookieUtil {
    private static final Map<String, Cookie> cookieCache = new HashMap<>();
    public static void syncCookies(final String cookieInput) {
        final CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // getCookie gives the cookies for this url as one "name=value; name=value" string, or null
        // when there are none.
        final String cookies = cm.getCookie(cookieInput);
        parseCookieString(cookies);
        final String sess = getSessionValue();

        // Logged out means always rebuild, with an empty SESS value where SESS is written at all.
        if (!QxfApplication.isLogin()) {
            clearAllCookies(cm);
            setSessionCookies(cookieInput);
            writeCookies(cookieInput, cm);
        } else {
            // When the jar has no SESS, sess is null, equals returns false and the cookies are
            // rebuilt.
            if (!QxfApplication.getSessionId().equals(sess)) {
                clearAllCookies(cm);
                setSessionCookies(cookieInput);
                writeCookies(cookieInput, cm);
            }
        }
    }

    /**
     * Parsed cookies carry no expires, domain or path, so after the wipe they are written back as
     * bare name=value pairs for this url.
     */
    private static void writeCookies(String inputUrl, CookieManager cm) {
        for(final Cookie c : cookieCache.values()) {
            String ckStr = c.buildCookieString();
            cm.setCookie(inputUrl, ckStr);
        }
    }

    private static void parseCookieString(final String cookies) {
        // Emptied first so entries from an earlier url are never written to this one.
        cookieCache.clear();

        if (!TextUtils.isEmpty(cookies)) {
            // Example: "a=1; b=x=y" caches a as "1" and b as "x=y". An entry without '=' gets an
            // empty value, and a repeated name keeps its last value.
            final String[] ckArray = cookies.split("; ");
            for (String ckKv : ckArray) {
                // split only at the first '=' so values containing '=' stay whole
                String[] kv = ckKv.trim().split("=", 2);
                final Cookie c = new Cookie(kv[0], kv.length > 1 ? kv[1] : "");
                cookieCache.put(kv[0], c);
            }
        }
    }

    public static void resetCookies() {
        final CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        clearAllCookies(cm);
    }

    private static void clearAllCookies(CookieManager cm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.removeAllCookies(null);
        } else {
            cm.removeAllCookie();
        }
    }

    private static String getSessionValue() {
        final Cookie sessionCk = cookieCache.get("SESS");
        return sessionCk != null ? sessionCk.value : null;
    }

    private static void setSessionCookies(String inputUrl) {
        final String sessionId = QxfApplication.isLogin() ? QxfApplication.getSessionId() : "";
        // Drops any port from the app host, so "h:8080" becomes "h".
        final String host = QxfApplication.host.contains(":") ? QxfApplication.host.substring(0, QxfApplication.host.indexOf(":")) : QxfApplication.host;

        // Used when the url has no host or cannot be parsed.
        String cookieDomain = "91zhiwang.com";
        boolean addZWGuid = false;
        boolean addSession = false;
        try {
            final URI uri = new URI(inputUrl);
            final String domain = uri.getHost();
            if (!TextUtils.isEmpty(domain)) {
                cookieDomain = domain;
            }
            // A url without a host makes domain null. The exception thrown here is caught below
            // and leaves both flags false, so only _lmt_guid is written, with the default domain.
            final String lowerDomain = domain.toLowerCase(Locale.US);
            addZWGuid = lowerDomain.endsWith(".yixin.com") || lowerDomain.endsWith(".91zhiwang.com");
            // Example: "m.91zhiwang.com" sets both flags, while the bare "91zhiwang.com" only adds
            // SESS because it lacks the leading dot.
            addSession = addZWGuid || lowerDomain.equals("91zhiwang.com") || lowerDomain.equalsIgnoreCase(host);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (addSession) {
            putCookie("SESS", sessionId, cookieDomain, "/");
        } else {
            // Removing it stops a SESS read from the jar being written back for a host outside
            // these rules.
            cookieCache.remove("SESS");
        }
        putCookie("_lmt_guid", QxfApplication.deviceGuid, cookieDomain, "/");
        if (addZWGuid)
            putCookie("zw_guid", QxfApplication.deviceGuid, cookieDomain, "/");
    }

    /**
     * Reuses a cached entry of the same name, so a parsed cookie gets its value replaced and gains
     * expiry, domain and path.
     */
    private static void putCookie(String name, String value, String domain, String path) {
        Cookie ck = cookieCache.get(name);
        if (ck == null) {
            ck = new Cookie(name, value);
        } else {
            ck.value = value;
        }

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so each cookie expires one day after this call.
        long expDelta = 24 * 60 * 60 * 1000;
        ck.expires = formatCookieDate(new Date().getTime() + expDelta);
        ck.domain = domain;
        ck.path = path;

        cookieCache.put(name, ck);
    }

    /**
     * Example: timestamp 0 gives "Thu, 01-Jan-1970 00:00:00 GMT", with the time always shown in
     * GMT.
     */
    public static String formatCookieDate(long timestamp) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(timestamp) + " GMT";
    }

    public final static class Cookie {
        public String name;
        public String value;
        public String domain;
        public String expires;
        public String path;

        public Cookie(String name, String value) {
            super();
            this.name = name;
            this.value = value;
        }

        /**
         * Produces "name=value; expires=…; domain=…; path=/" and skips any attribute that is
         * empty.
         */
        public final String buildCookieString() {
            final StringBuilder ckSb = new StringBuilder();
            final String space = "; ";
            ckSb.append(name).append("=").append(value).append(space);
            if (!TextUtils.isEmpty(expires)) {
                ckSb.append("expires")
                        .append("=")
                        .append(expires)
                        .append(space);
            }

            if (!TextUtils.isEmpty(domain)) {
                ckSb.append("domain")
                        .append("=")
                        .append(domain)
                        .append(space);
            }

            if (!TextUtils.isEmpty(path)) {
                ckSb.append("path")
                        .append("=")
                        .append(path)
                        .append(space);
            }
            // Cuts off the trailing "; ". Name and value always append one, so lastIndexOf always
            // finds it.
            return ckSb.substring(0, ckSb.lastIndexOf(space));
        }

        @Override
        public final String toString() {
            return buildCookieString();
        }
    }
}
