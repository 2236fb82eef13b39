package stubs.cashier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.StandIns;

/**
 * Stand-in for the payment SDK's cashier server (com.dranevex.paysdk, setting "zhiwang.cashier.url" =
 * http://127.0.0.1:PORT/cashier/sdkpay/), which can't be had here. It speaks the SDK's protocol: every request
 * is a POST with data = Base64(AES(JSON {appInfo, requestData (with signInfo), platformCode, interfaceVersion})),
 * and every answer is Base64(AES(JSON {respCode, respMsg, data})).
 *
 * The AES key is the SDK's, and in the SDK it is a blanked literal (""): it is blank here too. AES refuses an
 * empty key, so the SDK can't encrypt a request (its data goes out empty) and this stand-in can't read one: it
 * answers 400 to each such request.
 */
public class CashierHandler implements HttpHandler {

    /** The SDK's AES key: a blanked literal there, so blank here. */
    private static final String KEY = "";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String data = formField(new String(StandIns.body(exchange), StandardCharsets.UTF_8), "data");
        try {
            decrypt(data);
        } catch (Exception e) {
            StandIns.send(exchange, 400, "text/plain", "cashier: can't read data (" + e + ")");
            return;
        }
        StandIns.send(exchange, 501, "text/plain", "cashier: a readable request needs the SDK's key");
    }

    private static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
