/*
 * Answers only the WeChat OAuth code exchange. Any nonempty appid, secret and code pass, unlike
 * WeChat, which checks the secret against the app and accepts only codes it issued. The tokens and
 * openid are SHA-256 hex digests of kind, appid and code, so the same pair always yields the same
 * values.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for WeChat's OAuth server (setting "zhiwang.wx.url"): /sns/oauth2/access_token exchanges the auth code
 * that the WeChat app handed to the app for an access token. A code is good for one exchange only; errors come as
 * {errcode, errmsg} as WeChat sends them.
 */
public class WeChatApi implements HttpHandler {

    private final Set<String> usedCodes = new HashSet<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StandIns.params(exchange);
        String appId = p.getOrDefault("appid", "");
        String code = p.getOrDefault("code", "");
        JsonObject r = new JsonObject();
        synchronized (usedCodes) {
            if (!exchange.getRequestURI().getPath().endsWith("/sns/oauth2/access_token")) {
                error(r, 40001, "invalid request");
            } else if (appId.isEmpty() || p.getOrDefault("secret", "").isEmpty()) {
                error(r, 40013, "invalid appid");
            } else if (!"authorization_code".equals(p.get("grant_type"))) {
                error(r, 40002, "invalid grant_type");
            } else if (code.isEmpty()) {
                error(r, 41008, "missing code");
            } else if (!usedCodes.add(appId + "\n" + code)) {
                error(r, 40163, "code been used");
            } else {
                r.addProperty("access_token", digest("token", appId, code));
                r.addProperty("expires_in", 7200);
                r.addProperty("refresh_token", digest("refresh", appId, code));
                r.addProperty("openid", digest("openid", appId, code).substring(0, 28));
                r.addProperty("scope", "snsapi_userinfo");
            }
        }
        StandIns.send(exchange, 200, "application/json", r.toString());
    }

    private static void error(JsonObject r, int code, String message) {
        r.addProperty("errcode", code);
        r.addProperty("errmsg", message);
    }

    private static String digest(String kind, String appId, String code) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((kind + "\n" + appId + "\n" + code).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
