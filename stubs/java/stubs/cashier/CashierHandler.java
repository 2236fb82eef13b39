package stubs.cashier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.StandIns;

/**
 * Stand-in for the payment SDK's cashier server (com.dranevex.paysdk, setting "zhiwang.cashier.url" =
 * http://127.0.0.1:PORT/cashier/sdkpay/), which can't be had here. It speaks the SDK's protocol: every request
 * is a POST with data = Base64(AES(JSON {appInfo, requestData (with signInfo), platformCode, interfaceVersion})),
 * and every answer is Base64(AES(JSON {respCode, respMsg, data})). It keeps in memory the orders (one per
 * getPayFlag, by tradeToken), the cards bound per user, and the SMS codes it issued (one per msgFlag), and it
 * pays an order when the code sent back matches.
 *
 * The AES key is the SDK's, and in the SDK it is a blanked literal (""): it is blank here too. AES refuses an
 * empty key, so the SDK can't encrypt a request (its data goes out empty) and this stand-in can't read one: it
 * answers 400 to each such request.
 */
public class CashierHandler implements HttpHandler {

    /** The SDK's AES key: a blanked literal there, so blank here. */
    private static final String KEY = "";

    private static final String[][] BANKS = {
            {"ICBC", "工商银行"}, {"ABC", "农业银行"}, {"BOC", "中国银行"}, {"CCB", "建设银行"}, {"BOCOM", "交通银行"},
            {"CMB", "招商银行"}, {"CITIC", "中信银行"}, {"CIB", "兴业银行"}, {"CGB", "广发银行"}, {"CMBC", "民生银行"},
            {"CEB", "光大银行"}, {"PSBC", "邮储银行"}, {"SPDB", "浦发银行"}, {"HXB", "华夏银行"}, {"PAB", "平安银行"}};

    private static final SecureRandom random = new SecureRandom();
    /** Orders by tradeToken. */
    private static final Map<String, Order> orders = new HashMap<>();
    /** Bound cards per user id. */
    private static final Map<String, List<Card>> cards = new HashMap<>();
    /** Issued SMS codes by msgFlag. */
    private static final Map<String, Sms> smsCodes = new HashMap<>();
    /** The last code sent to each phone number (where the user would read it). */
    private static final Map<String, String> inbox = new HashMap<>();

    static final class Order {
        String tradeToken, userId, merchId, bizId, amount, paymentTp, tradeNo, completeTime;
        boolean paid;
    }

    static final class Card {
        String authCode, bankId, bankName, cardNo, customerName, identNo, phoneNo;
    }

    static final class Sms {
        String code, token, tradeToken;
        Card card; // the card it was sent for: bound (fast pay) or still to bind (first pay)
    }

    /** The last SMS code the cashier sent to this phone number, or null. */
    public static synchronized String lastSmsCode(String phoneNo) {
        return inbox.get(phoneNo);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String data = formField(new String(StandIns.body(exchange), StandardCharsets.UTF_8), "data");
        JsonObject request;
        try {
            request = JsonParser.parseString(decrypt(data)).getAsJsonObject();
        } catch (Exception e) {
            StandIns.send(exchange, 400, "text/plain", "cashier: can't read data (" + e + ")");
            return;
        }
        JsonObject answer;
        synchronized (CashierHandler.class) {
            answer = answer(endpoint, request);
        }
        try {
            StandIns.send(exchange, 200, "text/plain", encrypt(answer.toString()));
        } catch (Exception e) {
            StandIns.send(exchange, 500, "text/plain", "cashier: can't encrypt the answer (" + e + ")");
        }
    }

    private static JsonObject answer(String endpoint, JsonObject request) {
        JsonObject appInfo = request.getAsJsonObject("appInfo");
        JsonObject req = request.getAsJsonObject("requestData");
        if (appInfo == null || req == null) {
            return reply("1000", "请求格式错误", null);
        }
        if (!sign(req, str(appInfo, "appSign")).equals(str(req, "signInfo"))) {
            return reply("1001", "签名错误", null);
        }
        if ("getPayFlag.htm".equals(endpoint)) {
            return payFlag(req);
        }
        Order order = orders.get(str(req, "tradeToken"));
        if (order == null || !order.merchId.equals(str(req, "merchId")) || !order.bizId.equals(str(req, "bizId"))) {
            return reply("1002", "交易不存在", null);
        }
        switch (endpoint) {
            case "getBankList.htm": {
                JsonArray list = new JsonArray();
                for (String[] bank : BANKS) {
                    JsonObject item = new JsonObject();
                    item.addProperty("bankId", bank[0]);
                    item.addProperty("bankName", bank[1]);
                    list.add(item);
                }
                return reply("0000", "成功", bankList(list));
            }
            case "getBindBankList.htm": {
                JsonArray list = new JsonArray();
                for (Card card : userCards(order.userId)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("bankId", card.bankId);
                    item.addProperty("bankName", card.bankName);
                    item.addProperty("authCode", card.authCode);
                    item.addProperty("cardNoTail", card.cardNo.substring(card.cardNo.length() - 4));
                    item.addProperty("phoneNo", card.phoneNo);
                    list.add(item);
                }
                return reply("0000", "成功", bankList(list));
            }
            case "fastGetSmsAuthCode.htm": {
                Card card = boundCard(order.userId, str(req, "authCode"));
                if (card == null) {
                    return reply("3001", "银行卡未绑定", null);
                }
                return sendSms(order, card);
            }
            case "fastPay.htm": {
                Card card = boundCard(order.userId, str(req, "authCode"));
                Sms sms = smsCodes.get(str(req, "msgFlag"));
                if (card == null || sms == null || sms.card != card) {
                    return reply("2036", "请先获取验证码", null);
                }
                return pay(order, sms, req);
            }
            case "firstGetSmsAuthCode.htm":
            case "getAuthentSmsCode.htm": {
                Card card = new Card();
                card.bankId = str(req, "bankId");
                card.bankName = bankName(card.bankId);
                card.cardNo = str(req, "cardNo");
                card.customerName = str(req, "customerName");
                card.identNo = str(req, "identNo");
                card.phoneNo = str(req, "phoneNo");
                if (card.bankName == null || !card.cardNo.matches("[0-9]{16,19}")) {
                    return reply("6035", "银行卡号有误", null);
                }
                if (card.customerName.isEmpty()) {
                    return reply("6036", "姓名有误", null);
                }
                if (!card.identNo.matches("[0-9]{17}[0-9Xx]|[0-9]{15}")) {
                    return reply("6031", "身份证号有误", null);
                }
                if (!card.phoneNo.matches("1[0-9]{10}")) {
                    return reply("2033", "手机号有误", null);
                }
                return sendSms(order, card);
            }
            case "firstPay.htm": {
                Sms sms = smsCodes.get(str(req, "msgFlag"));
                if (sms == null || !sms.card.cardNo.equals(str(req, "cardNo"))) {
                    return reply("2036", "请先获取验证码", null);
                }
                JsonObject result = pay(order, sms, req);
                if ("0000".equals(str(result, "respCode"))) { // the card is bound with its first payment
                    sms.card.authCode = token();
                    userCards(order.userId).add(sms.card);
                }
                return result;
            }
            case "queryOrderState.htm":
                return order.paid ? reply("0000", "支付成功", payData(order)) : reply("2001", "订单未支付", null);
            default:
                return reply("1003", "接口不存在: " + endpoint, null);
        }
    }

    /** Opens an order. payFlag "02" when the user has bound cards (pay with one), else "01" (pick a bank). */
    private static JsonObject payFlag(JsonObject req) {
        String[] required = {"channelId", "merchId", "userID", "bizId", "amount", "paymentTp"};
        for (String key : required) {
            if (str(req, key).isEmpty()) {
                return reply("1004", "缺少参数" + key, null);
            }
        }
        for (Order o : orders.values()) {
            if (o.paid && o.merchId.equals(str(req, "merchId")) && o.bizId.equals(str(req, "bizId"))) {
                return reply("2002", "该订单已支付,请勿重复支付", null);
            }
        }
        Order order = new Order();
        order.tradeToken = token();
        order.userId = str(req, "userID");
        order.merchId = str(req, "merchId");
        order.bizId = str(req, "bizId");
        order.amount = str(req, "amount");
        order.paymentTp = str(req, "paymentTp");
        orders.put(order.tradeToken, order);
        JsonObject data = new JsonObject();
        data.addProperty("payFlag", userCards(order.userId).isEmpty() ? "01" : "02");
        data.addProperty("tradeToken", order.tradeToken);
        return reply("0000", "成功", data);
    }

    /** Issues a 6-digit code to the card's phone. msgType "01": the payment then goes to firstPay/fastPay. */
    private static JsonObject sendSms(Order order, Card card) {
        Sms sms = new Sms();
        sms.code = String.format("%06d", random.nextInt(1000000));
        sms.token = token();
        sms.tradeToken = order.tradeToken;
        sms.card = card;
        String msgFlag = token();
        smsCodes.put(msgFlag, sms);
        inbox.put(card.phoneNo, sms.code);
        JsonObject data = new JsonObject();
        data.addProperty("msgFlag", msgFlag);
        data.addProperty("msgType", "01");
        data.addProperty("token", sms.token);
        return reply("0000", "短信验证码已发送", data);
    }

    /** Pays the order when the SMS code and its token match. */
    private static JsonObject pay(Order order, Sms sms, JsonObject req) {
        if (!sms.tradeToken.equals(order.tradeToken) || !sms.token.equals(str(req, "token"))
                || !sms.code.equals(str(req, "smsCode"))) {
            return reply("2035", "验证码错误", null);
        }
        if (order.paid) {
            return reply("2002", "该订单已支付,请勿重复支付", null);
        }
        order.paid = true;
        order.tradeNo = "T" + System.currentTimeMillis();
        order.completeTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        smsCodes.values().remove(sms);
        return reply("0000", "支付成功", payData(order));
    }

    private static JsonObject payData(Order order) {
        JsonObject data = new JsonObject();
        data.addProperty("tradeNo", order.tradeNo);
        data.addProperty("amount", order.amount);
        data.addProperty("completeTime", order.completeTime);
        data.addProperty("merchId", order.merchId);
        data.addProperty("paymentTp", order.paymentTp);
        data.addProperty("reqId", order.bizId);
        data.addProperty("state", "01");
        return data;
    }

    private static JsonObject bankList(JsonArray list) {
        JsonObject data = new JsonObject();
        data.add("bankList", list);
        return data;
    }

    private static List<Card> userCards(String userId) {
        return cards.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private static Card boundCard(String userId, String authCode) {
        for (Card card : userCards(userId)) {
            if (card.authCode.equals(authCode)) {
                return card;
            }
        }
        return null;
    }

    private static String bankName(String bankId) {
        for (String[] bank : BANKS) {
            if (bank[0].equals(bankId)) {
                return bank[1];
            }
        }
        return null;
    }

    private static JsonObject reply(String code, String message, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("respCode", code);
        reply.addProperty("respMsg", message);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** The SDK's signInfo: MD5 (upper-case hex) of the non-empty fields in key order, k=v&..., then key=appSign. */
    private static String sign(JsonObject req, String appSign) {
        Map<String, String> sorted = new TreeMap<>();
        for (String key : req.keySet()) {
            if (!"signInfo".equals(key)) {
                sorted.put(key, str(req, key));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (!e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(appSign);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
