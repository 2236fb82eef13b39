package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import stubs.StandIns;

/**
 * Stand-in for the app's API server (URLConfig's base, setting "zhiwang.api.url" = http://127.0.0.1:PORT/api).
 * It reads the parameters where RequestManager puts them (GET query string; POST request headers), decrypts the
 * RSA-encrypted fields (password, trade_password, bank_card_number, id_card_number, new_password, old_password)
 * with its own key pair, and answers {return_code, return_message, ...} in the shapes the app parses
 * (0 = done, 1 = refused, 2 = not logged in, 3 = the session was ended by a later login: kicked out).
 * It does not check "sn".
 *
 * State, in memory: users (phone, login and trade password as the app sends them, real name, id card, lock after
 * five wrong login passwords), sessions, the SMS codes it issued (smsCode(phone) tells them, for tests), bank
 * cards, balance, orders, assets, messages, feedback, reminders. Products come from the data file of the setting
 * "stubs.products" (default stubs/products.json). Amounts are in cents.
 *
 * Settings it makes: "safety.public.key" (its RSA public key, Base64 X.509) and "safety.salt", which the
 * native stand-in library "safety" (stubs/native/safety.c) hands to util/SafetyUtil.
 *
 * One user is there from the start: DEMO_PHONE with login password DEMO_PASSWORD (stored as the app hashes it:
 * md5(password + salt)), real name, one bank card and a balance of DEMO_BALANCE; no trade password yet.
 * reset() puts everything back to that start (for tests that share the one server).
 */
public class ApiStandIn implements HttpHandler {

    public static final String DEMO_PHONE = "13800000000";
    public static final String DEMO_PASSWORD = "abc12345";
    public static final long DEMO_BALANCE = 100000;

    private static final String[] ENCRYPTED = {"password", "trade_password", "bank_card_number", "id_card_number",
            "new_password", "old_password"};
    private static final int MAX_WRONG_PASSWORDS = 5;
    /** The banks cards can be bound from (bank_id, name). */
    private static final Map<Long, String> BANKS = new LinkedHashMap<>();
    /** The reminders a user can switch on and off (id, title); all on for a new user. */
    private static final Map<String, String> REMINDERS = new LinkedHashMap<>();

    static {
        REMINDERS.put("payback", "回款提醒");
        REMINDERS.put("new_product", "新品上线提醒");
        REMINDERS.put("activity", "活动提醒");
        BANKS.put(1L, "招商银行");
        BANKS.put(2L, "工商银行");
        BANKS.put(3L, "建设银行");
    }

    private static ApiStandIn instance;

    private final String base;
    private final KeyPair keys;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, User> authSessions = new HashMap<>();
    private final Map<Long, JsonObject> products = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new HashMap<>();
    private JsonObject catalog;
    private long nextId = 1000;

    static class User {
        long id;
        String phone, password, tradePassword, name, idCard;
        int wrongPasswords;
        long balance;
        String pushToken;
        String avatar;
        long avatarAt;
        double voicePitch;
        final List<Card> cards = new ArrayList<>();
        final List<Asset> assets = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final List<JsonObject> feedback = new ArrayList<>();
        final Map<String, Integer> reminders = new LinkedHashMap<>();
    }

    static class Card {
        long id, bankId;
        String number, bankName, reservePhone;
        boolean fundOpened;
    }

    static class Order {
        long id, productId, amount, fromBalance;
        String kind, payCode, status = "created";
        final String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        User user;
        Card card;
    }

    static class Asset {
        long id, productId, amount;
        String name, date;
        int annualRate, duration;
    }

    public ApiStandIn(String base) throws IOException {
        this.base = base;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            keys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("safety.public.key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        System.setProperty("safety.salt", hex(8));
        load();
        instance = this;
    }

    /** Back to the state at the start: the products of the data file and the demo user only (keys stay). */
    public static synchronized void reset() throws IOException {
        instance.users.clear();
        instance.sessions.clear();
        instance.smsCodes.clear();
        instance.authSessions.clear();
        instance.products.clear();
        instance.orders.clear();
        instance.load();
    }

    private void load() throws IOException {
        try (Reader reader = Files.newBufferedReader(
                Paths.get(System.getProperty("stubs.products", "stubs/products.json")), StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement category : catalog.getAsJsonArray("product_categories")) {
            for (JsonElement group : category.getAsJsonObject().getAsJsonArray("product_groups")) {
                for (JsonElement product : group.getAsJsonObject().getAsJsonArray("products")) {
                    products.put(product.getAsJsonObject().get("product_id").getAsLong(), product.getAsJsonObject());
                }
            }
        }
        User demo = newUser(DEMO_PHONE, md5(DEMO_PASSWORD + System.getProperty("safety.salt")));
        demo.name = "张三";
        demo.idCard = "110101199001011234";
        demo.balance = DEMO_BALANCE;
        Card card = new Card();
        card.id = nextId++;
        card.bankId = 1;
        card.bankName = "招商银行";
        card.number = "6225880000001234";
        card.reservePhone = DEMO_PHONE;
        demo.cards.add(card);
    }

    /**
     * The pitch of 16-bit little-endian PCM given in Base64: sign changes per 1000 samples, or 0 when the
     * recording is empty or silent (RMS under 100).
     */
    static double pitch(String base64) {
        byte[] pcm = Base64.getMimeDecoder().decode(base64);
        int samples = pcm.length / 2;
        if (samples == 0) {
            return 0;
        }
        double energy = 0;
        int crossings = 0;
        short previous = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            energy += (double) sample * sample;
            if (i > 0 && (sample >= 0) != (previous >= 0)) {
                crossings++;
            }
            previous = sample;
        }
        return Math.sqrt(energy / samples) < 100 ? 0 : crossings * 1000.0 / samples;
    }

    /** The last SMS code issued to this phone and not yet used (null if none), as a test reads it from "the phone". */
    public static synchronized String smsCode(String phone) {
        return instance == null ? null : instance.smsCodes.get(phone);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandIns.params(exchange);
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        JsonObject answer;
        synchronized (ApiStandIn.class) {
            decrypt(params);
            answer = answer(path, params);
        }
        StandIns.send(exchange, 200, "application/json", answer.toString());
    }

    private JsonObject answer(String path, Map<String, String> p) {
        switch (path) {
            // --- start and configuration ---
            case "/about/us": {
                JsonObject r = ok();
                r.addProperty("about_us_url", base + "/page/about");
                r.addProperty("faq_url", base + "/page/faq");
                r.addProperty("user_protocol_url", base + "/page/user_protocol");
                r.addProperty("zhiwang_privacy_policy_url", base + "/page/privacy_policy");
                r.addProperty("order_protocol_url", base + "/page/order_protocol");
                r.addProperty("sms_fail_url", base + "/page/sms_fail");
                r.addProperty("newest_android_version", System.getProperty("stubs.newest.version", "5.8.2"));
                r.addProperty("show_start_screen", true);
                return r;
            }
            case "/image/config": {
                JsonObject r = ok();
                JsonObject home = new JsonObject();
                home.addProperty("image_url", "");
                r.add("home", home);
                r.add("splashes", new JsonArray());
                return r;
            }
            case "/share/config": {
                // The invite shares, one per channel; a logged-in user's carry the invite code made from the user id.
                User inviter = sessions.get(p.get("session_id"));
                String code = inviter == null ? null : "ZW" + inviter.id;
                JsonObject shares = new JsonObject();
                for (String channel : new String[]{"wx", "wxcycle", "weibo", "qqspace", "qq"}) {
                    JsonObject share = new JsonObject();
                    share.addProperty("title", "邀请好友");
                    share.addProperty("desc", code == null ? "一起来理财" : "注册时填写邀请码 " + code);
                    share.addProperty("link", base + "/page/invite" + (code == null ? "" : "?code=" + code));
                    shares.add(channel, share);
                }
                if (code != null) {
                    JsonObject shareCode = new JsonObject();
                    shareCode.addProperty("title", "我的邀请码");
                    shareCode.addProperty("code", code);
                    shares.add("share_code", shareCode);
                }
                shares.addProperty("shares_tip", "分享到");
                JsonObject r = ok();
                r.add("shares", shares);
                r.addProperty("top_tip", "");
                return r;
            }
            case "/alerts": {
                // One general alert (a new product), shown on any tab each time the home starts.
                JsonObject alert = new JsonObject();
                alert.addProperty("alert_id", 1);
                alert.addProperty("alert_type", "new_product");
                alert.addProperty("priority", 1);
                alert.addProperty("title", "新品上线");
                alert.addProperty("message", "示例定期新品今日开售");
                alert.addProperty("action_button_title", "去看看");
                alert.addProperty("cancel_button_title", "知道了");
                alert.addProperty("action_type", "h5");
                alert.addProperty("action_context", base + "/page/new_product");
                JsonObject r = ok();
                JsonArray alerts = new JsonArray();
                alerts.add(alert);
                r.add("alerts", alerts);
                return r;
            }
            case "/alert/record":
                // the app reports an alert it showed (alert_id); nothing to keep
                return number(p.get("alert_id")) > 0 ? ok() : fail(1, "参数错误");
            case "/sys/note": {
                // A note for the fixed-term product tab.
                JsonObject note = new JsonObject();
                note.addProperty("message", "系统维护通知：今晚 23:00-24:00 暂停交易");
                JsonObject r = ok();
                r.add("loan_sys_note", note);
                return r;
            }
            // --- account ---
            case "/user/exist/sms": {
                String phone = p.get("phone");
                if (!isPhone(phone)) {
                    return fail(1, "请输入正确的手机号");
                }
                JsonObject r = ok();
                User user = users.get(phone);
                r.addProperty("exist", user != null);
                if (user != null) {
                    r.add("user", userJson(user));
                }
                return r;
            }
            case "/user/sms":
            case "/user/exist/voice/auth": {
                String phone = p.get("phone");
                if (!isPhone(phone)) {
                    return fail(1, "请输入正确的手机号");
                }
                issueSmsCode(phone);
                JsonObject r = ok();
                r.addProperty("resend_interval", 60);
                return r;
            }
            case "/user/register": {
                String phone = p.get("phone");
                if (!isPhone(phone)) {
                    return fail(1, "请输入正确的手机号");
                }
                if (users.containsKey(phone)) {
                    return fail(1, "该手机号已注册");
                }
                if (!useSmsCode(phone, smsParam(p))) {
                    return fail(1, "验证码错误");
                }
                if (empty(p.get("password"))) {
                    return fail(1, "请设置密码");
                }
                return loggedIn(newUser(phone, p.get("password")));
            }
            case "/user/login": {
                User user = users.get(p.get("phone"));
                if (user == null) {
                    return fail(1, "该手机号尚未注册");
                }
                if (user.wrongPasswords >= MAX_WRONG_PASSWORDS) {
                    return fail(1, "密码错误次数过多，账户已锁定，请找回密码");
                }
                if (!p.getOrDefault("password", "").equals(user.password)) {
                    user.wrongPasswords++;
                    return fail(1, "密码错误，还可以尝试" + (MAX_WRONG_PASSWORDS - user.wrongPasswords) + "次");
                }
                user.wrongPasswords = 0;
                return loggedIn(user);
            }
            case "/user/login/forget/password": {
                User user = users.get(p.get("phone"));
                if (user == null) {
                    return fail(1, "该手机号尚未注册");
                }
                String idCard = p.get("id_card_number");
                if (user.idCard != null && !empty(idCard) && !user.idCard.equalsIgnoreCase(idCard)) {
                    return fail(1, "身份证号与实名信息不符");
                }
                if (!useSmsCode(user.phone, smsParam(p))) {
                    return fail(1, "验证码错误");
                }
                String password = first(p, "new_password", "password");
                if (empty(password)) {
                    return fail(1, "请设置密码");
                }
                user.password = password;
                user.wrongPasswords = 0;
                return loggedIn(user);
            }
            // --- products ---
            case "/product/list": {
                JsonObject r = ok();
                r.add("product_categories", catalog.get("product_categories"));
                return r;
            }
            case "/product": {
                JsonObject product = products.get(number(p.get("product_id")));
                if (product == null) {
                    return fail(1, "产品不存在");
                }
                if (product.has("detail_config")) {
                    // A due-date product's layers run from today plus their day bounds.
                    for (JsonElement layer : product.getAsJsonObject("detail_config").getAsJsonArray("annual_rate_layers")) {
                        JsonObject l = layer.getAsJsonObject();
                        l.addProperty("first_due_date", java.time.LocalDate.now().plusDays(l.get("min_days").getAsLong()).toString());
                        l.addProperty("last_due_date", java.time.LocalDate.now().plusDays(l.get("max_days").getAsLong()).toString());
                    }
                }
                JsonObject r = ok();
                r.add("product", product);
                return r;
            }
            case "/product/fangdaibao/duedate": {
                // The chosen due date fixes the term in days and, by the product's rate layers, its rate.
                JsonObject product = products.get(number(p.get("product_id")));
                if (product == null || !product.has("detail_config")) {
                    return fail(1, "产品不存在");
                }
                java.time.LocalDate due = java.time.LocalDate.parse(p.get("selected_due_date"));
                long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), due);
                int rate = -1;
                for (JsonElement layer : product.getAsJsonObject("detail_config").getAsJsonArray("annual_rate_layers")) {
                    JsonObject l = layer.getAsJsonObject();
                    if (rate < 0 && days >= l.get("min_days").getAsLong() && days <= l.get("max_days").getAsLong()) {
                        rate = l.get("annual_rate").getAsInt();
                    }
                }
                if (rate < 0) {
                    return fail(1, "到期日不可选");
                }
                JsonObject detail = new JsonObject();
                detail.addProperty("selected_due_date", due.toString());
                detail.addProperty("duration_days", days);
                detail.addProperty("real_annual_rate", rate);
                detail.addProperty("expect_payback_date", due.plusDays(1).toString());
                detail.addProperty("expect_payback_date_desc", "预计" + due.plusDays(1) + "到账");
                JsonObject r = ok();
                r.add("detail", detail);
                return r;
            }
            case "/homepage": {
                JsonArray onSale = new JsonArray();
                for (JsonObject product : products.values()) {
                    if (product.get("can_sell").getAsBoolean()) {
                        onSale.add(product);
                    }
                }
                JsonObject r = ok();
                r.add("products", onSale);
                r.add("infos", new JsonArray());
                r.add("entrance", new JsonArray());
                return r;
            }
            case "/investment/planning": {
                JsonObject r = ok();
                r.add("planning_types", new JsonArray());
                r.add("banner_items", new JsonArray());
                return r;
            }
            case "/product/fund/list":
            case "/product/auto_invest/list": {
                JsonObject data = new JsonObject();
                data.addProperty("type", p.getOrDefault("type", ""));
                data.add("products", new JsonArray());
                JsonObject r = ok();
                r.add("data", data);
                return r;
            }
            case "/house/page/info": {
                JsonObject r = ok();
                JsonArray infos = new JsonArray();
                infos.add(kv("page_title", "购房计算器", "", ""));
                infos.add(kv("total_need", "总共需要", "100", "万"));
                infos.add(kv("current_total", "已准备", "20", "万"));
                infos.add(kv("plan_time", "计划时间", "5", "年"));
                infos.add(kv("monthly_invest_amount", "每月可存", "5000", "元"));
                infos.add(kv("button", "开始计算", "", ""));
                r.add("infos", infos);
                return r;
            }
            case "/house/calculate/programs": {
                long need = number(p.get("total_need")), have = number(p.get("current_total"));
                long monthly = number(p.get("monthly_invest_amount")), years = number(p.get("plan_time"));
                if (years <= 0 || need <= have) {
                    return fail(1, "请输入正确的计划");
                }
                long gap = need - have - monthly * 12 * years;
                JsonObject r = ok();
                r.addProperty("page_title", "我的购房计划");
                JsonArray infos = new JsonArray();
                infos.add(kv("submit_button", "制定计划", "1", ""));
                infos.add(kv("gap", "资金缺口", String.valueOf(Math.max(gap, 0)), "分"));
                r.add("infos", infos);
                return r;
            }
            case "/liquidate/product": {
                // Transfer list: the sellable fixed-term products, sorted by sort_rule (a product field) in sort_order, one page.
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject product : products.values()) {
                    if ("normal".equals(product.get("channel").getAsString()) && product.get("can_sell").getAsBoolean()) {
                        found.add(product);
                    }
                }
                String rule = p.getOrDefault("sort_rule", "product_id");
                found.sort(java.util.Comparator.comparingLong(product -> product.has(rule) ? product.get(rule).getAsLong() : 0));
                if ("descend".equals(p.get("sort_order"))) {
                    java.util.Collections.reverse(found);
                }
                int size = (int) number(p.getOrDefault("page_size", "20")), from = (int) number(p.getOrDefault("page_no", "0")) * size;
                JsonArray page = new JsonArray();
                for (int i = from; i < Math.min(found.size(), from + size); i++) {
                    page.add(found.get(i));
                }
                JsonArray rules = new JsonArray();
                rules.add(kv("default", "默认", "", ""));
                rules.add(kv("annual_rate", "收益率", "annual_rate", "descend"));
                rules.add(kv("duration", "期限", "duration", "ascend"));
                JsonObject r = ok();
                r.add("products", page);
                r.add("sort_rules", rules);
                r.addProperty("total_count", found.size());
                return r;
            }
            case "/product/discount/list": {
                // Products a coupon can be used on: the fixed-term products on sale, in one category.
                JsonArray usable = new JsonArray();
                for (JsonObject product : products.values()) {
                    if ("normal".equals(product.get("channel").getAsString()) && product.get("can_sell").getAsBoolean()) {
                        usable.add(product);
                    }
                }
                JsonObject group = new JsonObject();
                group.addProperty("group_id", "discount");
                group.addProperty("group_name", "可用券产品");
                group.add("products", usable);
                JsonArray groups = new JsonArray();
                groups.add(group);
                JsonObject category = new JsonObject();
                category.add("title", kv("discount", "可用券产品", p.getOrDefault("discount", ""), ""));
                category.add("product_groups", groups);
                JsonArray categories = new JsonArray();
                categories.add(category);
                JsonObject r = ok();
                r.add("product_categories", categories);
                return r;
            }
            case "/product/fund/search": {
                String keyword = p.getOrDefault("keyword", "");
                JsonArray found = new JsonArray();
                for (JsonObject product : products.values()) {
                    String name = product.get("name").getAsString();
                    if ("fund".equals(product.get("channel").getAsString()) && !keyword.isEmpty() && name.contains(keyword)) {
                        found.add(kv("fund", name.replace(keyword, "[" + keyword + "]"), product.get("product_id").getAsString(), product.get("unique_id").getAsString()));
                    }
                }
                JsonObject r = ok();
                if (found.size() > 0) {
                    r.add("products", found);
                }
                return r;
            }
            case "/pension/calculate/programs": {
                long age = number(p.getOrDefault("age", "30")), retire = number(p.getOrDefault("retire_age", "60"));
                long income = number(p.getOrDefault("income", "1000000"));
                if (age <= 0) age = 30;
                if (retire <= age) retire = 60;
                if (income <= 0) income = 1000000;
                // 60% of the monthly income (cents) for 20 years after retiring; social security pays 40% of it, the
                // difference is saved over the months left
                long need = income * 6 / 10 * 12 * 20;
                long social = need * 4 / 10;
                long monthly = (need - social) / ((retire - age) * 12);
                JsonObject program = new JsonObject();
                program.addProperty("program_id", 1);
                JsonArray infos = new JsonArray();
                infos.add(kv("title", "稳健型", "1", "1"));
                program.add("infos", infos);
                JsonArray totalNeed = new JsonArray();
                totalNeed.add(kv("amount", "退休所需", wan(need), String.valueOf(need)));
                program.add("total_need", totalNeed);
                JsonArray socialSecurity = new JsonArray();
                socialSecurity.add(kv("amount", "社保可领", wan(social), String.valueOf(social)));
                socialSecurity.add(kv("detail", "社保说明", "按当前缴费基数估算", ""));
                program.add("social_security", socialSecurity);
                JsonArray difference = new JsonArray();
                difference.add(kv("difference", "缺口", wan(need - social), String.valueOf(need - social)));
                program.add("difference", difference);
                JsonArray monthlyReturn = new JsonArray();
                monthlyReturn.add(kv("amount", "每月投入", String.valueOf(monthly / 100), String.valueOf(monthly)));
                program.add("monthly_return", monthlyReturn);
                JsonArray retireAge = new JsonArray();
                retireAge.add(kv("age", "退休年龄", String.valueOf(retire), ""));
                program.add("retire_age", retireAge);
                JsonArray details = new JsonArray();
                details.add(kv("next_step_button", "", "下一步", "1"));
                details.add(kv("button_title", "开始投资", "", "1"));
                details.add(kv("portion", "", "0", ""));
                program.add("details", details);
                JsonArray portion = new JsonArray();
                JsonObject first = new JsonObject();
                first.addProperty("portion_id", 0);
                first.addProperty("first_amount", monthly);
                first.addProperty("first_amount_value", String.valueOf(monthly / 100));
                first.add("monthly_invest_amount", kv("monthly", "每月投入", String.valueOf(monthly / 100), "元"));
                first.addProperty("portion_illustration", "每月投入[" + monthly / 100 + "]元");
                first.addProperty("slide_bar_illustration", "投入比例");
                first.addProperty("illustration_url", "");
                first.addProperty("illustration_url_text", "");
                first.addProperty("unit", "元");
                first.addProperty("per_month_value", String.valueOf(monthly / 100));
                first.addProperty("enable", 1);
                portion.add(first);
                program.add("portion", portion);
                JsonArray programs = new JsonArray();
                programs.add(program);
                JsonObject r = ok();
                r.add("programs", programs);
                return r;
            }
            case "/pension/plan/article": {
                long id = number(p.get("article_id"));
                if (id < 1 || id > 2) {
                    return fail(1, "文章不存在");
                }
                JsonObject r = ok();
                r.addProperty("article_id", id);
                r.addProperty("next_article_id", id == 1 ? 2 : -1);
                r.addProperty("article_index", id);
                r.addProperty("article_bottom_tip", "下一篇");
                r.addProperty("like_num", articleLikes.getOrDefault(id, java.util.Collections.emptySet()).size());
                r.addProperty("user_like", articleLikes.getOrDefault(id, java.util.Collections.emptySet()).contains(p.getOrDefault("user_id", "0")) ? 1 : 0);
                JsonArray content = new JsonArray();
                JsonObject title = new JsonObject();
                title.addProperty("style", "title");
                title.addProperty("value", id == 1 ? "养老要趁早" : "复利的力量");
                content.add(title);
                JsonObject paragraph = new JsonObject();
                paragraph.addProperty("style", "paragraph");
                paragraph.addProperty("value", "越早开始，每月要存的越少。");
                content.add(paragraph);
                r.add("article_content", content);
                return r;
            }
            case "/pension/plan/article/like":
            case "/pension/plan/article/like/cancel": {
                long id = number(p.get("article_id"));
                java.util.Set<String> likes = articleLikes.computeIfAbsent(id, k -> new java.util.HashSet<>());
                if (path.endsWith("/cancel")) {
                    likes.remove(p.getOrDefault("user_id", "0"));
                } else {
                    likes.add(p.getOrDefault("user_id", "0"));
                }
                JsonObject r = ok();
                r.addProperty("like_num", likes.size());
                return r;
            }
            case "/tasklist":
            case "/zhiwang/second/floor":
                return ok();
            default:
                break;
        }

        // --- the rest needs a logged-in user ---
        String sessionId = p.get("session_id");
        User user = sessions.get(sessionId);
        if (user == null) {
            return empty(sessionId) ? fail(2, "请先登录") : fail(3, "您的账号已在其他设备登录，请重新登录");
        }
        switch (path) {
            case "/user": {
                JsonObject r = ok();
                r.add("user", userJson(user));
                return r;
            }
            case "/user/logout":
                sessions.remove(sessionId);
                return ok();
            // --- voice lock: the voiceprint kept is the pitch of the enrolment recording ---
            case "/voice/create":
            case "/voice/check":
            case "/voice/test": {
                double pitch = pitch(p.getOrDefault("voice", ""));
                if (pitch == 0) {
                    return fail(1, "未检测到声音，请重新录制");
                }
                if (path.equals("/voice/create")) {
                    if (!p.getOrDefault("script", "").matches("\\d{8}")) {
                        return fail(1, "请朗读屏幕上的数字");
                    }
                    user.voicePitch = pitch;
                    return ok();
                }
                if (user.voicePitch == 0 || Math.abs(pitch - user.voicePitch) > user.voicePitch * 0.15) {
                    return fail(1, "声音与录入的声音不一致");
                }
                return ok();
            }
            case "/user/login/pwdcheck":
                if (!p.getOrDefault("password", "").equals(user.password)) {
                    return fail(1, "密码错误");
                }
                return ok();
            case "/user/login/pwdchange": {
                if (!p.getOrDefault("old_password", "").equals(user.password)) {
                    return fail(1, "原密码错误");
                }
                if (empty(p.get("new_password"))) {
                    return fail(1, "请设置新密码");
                }
                user.password = p.get("new_password");
                return loggedIn(user);
            }
            case "/user/trade/pwdset/auth":
                if (!p.getOrDefault("password", "").equals(user.password)) {
                    return fail(1, "登录密码错误");
                }
                return authorised(user);
            case "/user/trade/pwdchange/auth":
                if (user.tradePassword == null
                        || !user.tradePassword.equals(first(p, "trade_password", "password", "old_password"))) {
                    return fail(1, "交易密码错误");
                }
                return authorised(user);
            case "/user/trade/pwdforget/auth":
                if (user.idCard == null || !user.idCard.equalsIgnoreCase(p.getOrDefault("id_card_number", ""))) {
                    return fail(1, "身份证号与实名信息不符");
                }
                if (findCard(user, p.get("bank_card_number")) == null) {
                    return fail(1, "银行卡号不符");
                }
                if (p.containsKey("verify_code") || p.containsKey("sms_code") || p.containsKey("code")) {
                    if (!useSmsCode(user.phone, smsParam(p))) {
                        return fail(1, "验证码错误");
                    }
                }
                return authorised(user);
            case "/user/trade/pwdset":
            case "/user/trade/pwdforget/set":
            case "/user/trade/pwdchange": {
                if (path.equals("/user/trade/pwdset") && user.tradePassword != null) {
                    return fail(1, "已设置交易密码");
                }
                if (authSessions.remove(p.getOrDefault("realname_session_id", "")) != user) {
                    if (!path.equals("/user/trade/pwdchange") || user.tradePassword == null
                            || !user.tradePassword.equals(p.get("old_password"))) {
                        return fail(1, "验证已失效，请重新验证");
                    }
                }
                String password = first(p, "trade_password", "new_password", "password");
                if (empty(password)) {
                    return fail(1, "请设置交易密码");
                }
                user.tradePassword = password;
                JsonObject r = ok();
                r.add("user", userJson(user));
                return r;
            }
            case "/user/realname": {
                String name = p.get("name");
                String id = first(p, "id_card_number", "identity", "identity_id");
                if (user.name != null) {
                    return fail(1, "已实名认证");
                }
                if (empty(name) || id == null || !id.matches("\\d{17}[\\dXx]")) {
                    return fail(1, "请输入正确的姓名和身份证号");
                }
                user.name = name;
                user.idCard = id;
                JsonObject r = ok();
                r.add("user", userJson(user));
                return r;
            }
            case "/user/push/register":
                user.pushToken = first(p, "push_token", "registration_id", "token");
                return ok();
            // --- bank cards and balance ---
            case "/user/bank/cards": {
                JsonObject r = ok();
                r.add("user_bank_accounts", cardsJson(user));
                return r;
            }
            case "/user/bank/cards/add":
                return bindCard(user, p);
            case "/product/cards": {
                JsonArray banks = new JsonArray();
                for (Map.Entry<Long, String> bank : BANKS.entrySet()) {
                    JsonObject b = new JsonObject();
                    b.addProperty("bank_id", bank.getKey());
                    b.addProperty("bank_name", bank.getValue());
                    b.addProperty("max_amount_per_pay", 5000000);
                    b.addProperty("max_amount_per_day", 20000000);
                    banks.add(b);
                }
                JsonObject r = ok();
                r.add("banks", banks);
                return r;
            }
            case "/account": {
                JsonObject r = ok();
                JsonArray items = new JsonArray();
                items.add(keyValue("balance", "可用余额", yuan(user.balance)));
                items.add(keyValue("asset", "在投资产", yuan(assetTotal(user))));
                // the balance screen's header, its buttons (extra "0": not possible) and its records link
                items.add(kv("amount", "账户余额(元)", yuan(user.balance), "可用余额 " + yuan(user.balance)));
                items.add(kv("recharge", "充值", "充值", user.cards.isEmpty() ? "0" : "1"));
                items.add(kv("withdraw", "提现", "提现", user.balance > 0 && !user.cards.isEmpty() ? "1" : "0"));
                items.add(keyValue("details", "明细", "明细"));
                r.add("account_items", items);
                return r;
            }
            case "/valid/recharge": {
                JsonArray info = new JsonArray();
                info.add(keyValue("input_amount", "充值金额", ""));
                info.add(keyValue("card_tip", "充值到账户余额", yuan(user.balance)));
                JsonObject r = ok();
                r.addProperty("need_trusteeship", false);
                r.add("recharge_info", info);
                return r;
            }
            case "/valid/withdraw": {
                if (user.cards.isEmpty()) {
                    return fail(1, "请先绑定银行卡");
                }
                Card card = user.cards.get(0);
                JsonArray info = new JsonArray();
                info.add(keyValue("bank_card", card.bankName, card.bankName + " **** "
                        + card.number.substring(card.number.length() - 4)));
                info.add(keyValue("total_amount", "可提现金额", yuan(user.balance)));
                info.add(keyValue("normal_withdraw", "普通提现", "1-2个工作日到账"));
                info.add(keyValue("fee", "手续费", "0.00"));
                JsonObject page = keyValue("withdraw_description_h5", "提现说明", "");
                page.addProperty("target", base + "/page/withdraw_description");
                info.add(page);
                JsonObject r = ok();
                r.addProperty("need_trusteeship", false);
                r.add("withdraw_info", info);
                return r;
            }
            case "/recharge/sms": {
                long amount = number(p.get("amount"));
                if (amount <= 0) {
                    return fail(1, "请输入金额");
                }
                if (user.tradePassword != null && p.containsKey("trade_password")
                        && !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                Card card = cardOf(user, p);
                if (card == null) {
                    // charging with a new card binds it
                    JsonObject bound = bindCard(user, p);
                    if (bound.get("return_code").getAsInt() != 0) {
                        return bound;
                    }
                    card = user.cards.get(user.cards.size() - 1);
                }
                Order order = newOrder(user, "recharge", 0, amount, card);
                issueSmsCode(card.reservePhone);
                JsonObject r = ok();
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", amount);
                r.addProperty("is_integrated", false);
                return r;
            }
            case "/withdraw/sms": {
                long amount = number(p.get("amount"));
                if (amount <= 0) {
                    return fail(1, "请输入金额");
                }
                if (user.tradePassword != null && !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                if (amount > user.balance) {
                    return fail(1, "余额不足");
                }
                if (user.cards.isEmpty()) {
                    return fail(1, "请先绑定银行卡");
                }
                newOrder(user, "withdraw", 0, amount, user.cards.get(0));
                issueSmsCode(user.phone);
                JsonObject r = ok();
                r.addProperty("pay_amount", amount);
                return r;
            }
            case "/recharge/sms/resend":
            case "/withdraw/sms/resend": {
                Order order = openOrder(user, path.startsWith("/withdraw") ? "withdraw" : "recharge", p);
                if (order == null) {
                    return fail(1, "订单不存在");
                }
                issueSmsCode(order.kind.equals("withdraw") ? user.phone : order.card.reservePhone);
                JsonObject r = ok();
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", order.amount);
                return r;
            }
            case "/recharge/do":
            case "/withdraw/do": {
                boolean withdraw = path.startsWith("/withdraw");
                Order order = openOrder(user, withdraw ? "withdraw" : "recharge", p);
                if (order == null) {
                    return fail(1, "订单不存在");
                }
                if (withdraw && user.tradePassword != null && !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                if (!useSmsCode(withdraw ? user.phone : order.card.reservePhone, smsParam(p))) {
                    return fail(1, "验证码错误");
                }
                if (withdraw) {
                    if (order.amount > user.balance) {
                        return fail(1, "余额不足");
                    }
                    user.balance -= order.amount;
                } else {
                    user.balance += order.amount;
                }
                order.status = "paid";
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("done", withdraw ? "提现申请成功" : "充值成功", yuan(order.amount)));
                r.add("steps", steps);
                // the result page looks its lines up by id in a list
                JsonArray successInfo = new JsonArray();
                successInfo.add(keyValue("amount", withdraw ? "提现金额" : "充值金额",
                        (withdraw ? "提现" : "充值") + yuan(order.amount) + "元成功"));
                r.add("success_info", successInfo);
                r.add("user", userJson(user));
                return r;
            }
            // --- buying ---
            case "/valid/order": {
                JsonObject product = products.get(number(p.get("product_id")));
                // the app asks before the amount is known (prefer_amount only): then only the product is checked
                String refused = p.get("amount") == null && product != null
                        ? refuseBuy(user, product, product.get("min_amount").getAsLong())
                        : refuseBuy(user, product, number(p.get("amount")));
                if (refused != null) {
                    return fail(1, refused);
                }
                JsonObject r = ok();
                r.add("user", userJson(user));
                r.add("product", product);
                return r;
            }
            case "/pay/sms": {
                JsonObject product = products.get(number(p.get("product_id")));
                long amount = number(p.get("amount"));
                String refused = refuseBuy(user, product, amount);
                if (refused != null) {
                    return fail(1, refused);
                }
                if (user.tradePassword != null && !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                boolean fromBalance = "virtual_account".equalsIgnoreCase(p.get("pay_account"));
                long balancePart = fromBalance ? amount : Math.min(number(p.get("balance_account_amount")), amount);
                Card card = cardOf(user, p);
                if (balancePart > user.balance) {
                    return fail(1, "余额不足");
                }
                if (balancePart < amount && card == null) {
                    return fail(1, "请选择银行卡");
                }
                Order order = newOrder(user, "buy", number(p.get("product_id")), amount, card);
                order.fromBalance = balancePart;
                issueSmsCode(card != null ? card.reservePhone : user.phone);
                JsonObject r = ok();
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", amount);
                r.addProperty("balance_account_amount", balancePart);
                r.addProperty("is_integrated", false);
                if (card != null) {
                    r.add("user_bank_account", cardJson(card));
                }
                return r;
            }
            case "/fund/auto/invest/show": {
                // a fund's auto-invest terms: monthly on a chosen day, a new plan (plan_id 0)
                JsonObject product = products.get(number(p.get("product_id")));
                if (product == null || !"fund".equals(product.get("channel").getAsString())) {
                    return fail(1, "产品不存在");
                }
                JsonObject periodInfo = new JsonObject();
                JsonArray periods = new JsonArray();
                JsonObject month = keyValue("month", "month", "每月");
                month.addProperty("extra", "month");
                periods.add(month);
                periodInfo.add("period", periods);
                periodInfo.add("last_period", month);
                periodInfo.addProperty("last_date", "1");
                JsonObject dates = new JsonObject();
                JsonArray days = new JsonArray();
                for (int d = 1; d <= 28; d++) {
                    days.add(String.valueOf(d));
                }
                dates.add("month", days);
                periodInfo.add("date", dates);
                JsonObject plan = new JsonObject();
                plan.add("period_info", periodInfo);
                plan.addProperty("auto_retry", 1);
                plan.addProperty("plan_id", 0);
                JsonObject shown = product.deepCopy();
                shown.add("fund_auto_invest_plan", plan);
                JsonObject r = ok();
                r.add("product", shown);
                return r;
            }
            case "/fund/auto/invest/do": {
                // the order made when the fund account was opened becomes the plan's first payment
                Order order = null;
                for (Order o : orders.values()) {
                    if (o.user == user && o.payCode.equals(p.get("pay_code")) && o.status.equals("created")) {
                        order = o;
                    }
                }
                if (order == null || order.card == null || !order.card.fundOpened) {
                    return fail(1, "订单不存在");
                }
                if (user.tradePassword != null && !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                if (!useSmsCode(order.card.reservePhone, smsParam(p))) {
                    return fail(1, "验证码错误");
                }
                long amount = number(p.get("amount"));
                order.status = "plan";
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("plan", "定投计划已设置", ("month".equals(p.get("period")) ? "每月" : p.get("period"))
                        + p.get("period_date") + "日 " + yuan(amount) + "元"));
                r.add("fund_steps", steps);
                r.add("user", userJson(user));
                return r;
            }
            case "/fund/auth/code/send": {
                // opening a fund account on the card creates the buy order and sends one SMS code for both
                JsonObject product = products.get(number(p.get("product_id")));
                long amount = number(p.get("amount"));
                String refused = refuseBuy(user, product, amount);
                if (refused != null) {
                    return fail(1, refused);
                }
                Card card = cardOf(user, p);
                if (card == null) {
                    return fail(1, "请选择银行卡");
                }
                Order order = newOrder(user, "buy", number(p.get("product_id")), amount, card);
                issueSmsCode(card.reservePhone);
                JsonObject r = ok();
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", amount);
                r.add("user_bank_account", cardJson(card));
                r.addProperty("return_message", "验证码已发送至" + card.reservePhone);
                return r;
            }
            case "/fund/auth/code/verify": {
                Order order = null;
                for (Order o : orders.values()) {
                    if (o.user == user && o.payCode.equals(p.get("pay_code")) && o.status.equals("created")) {
                        order = o;
                    }
                }
                if (order == null || order.card == null) {
                    return fail(1, "订单不存在");
                }
                // the code stays valid for paying the order
                String code = smsParam(p);
                if (code == null || !code.equals(smsCodes.get(order.card.reservePhone))) {
                    return fail(1, "验证码错误");
                }
                order.card.fundOpened = true;
                JsonObject r = ok();
                r.add("user_bank_account", cardJson(order.card));
                return r;
            }
            case "/pay/do": {
                Order order = orders.get(number(p.get("order_id")));
                if (order == null || order.user != user || !order.kind.equals("buy") || !order.status.equals("created")) {
                    return fail(1, "订单不存在");
                }
                if (!order.payCode.equals(p.get("pay_code"))) {
                    return fail(1, "订单信息不符");
                }
                if (!useSmsCode(order.card != null ? order.card.reservePhone : user.phone, smsParam(p))) {
                    return fail(1, "验证码错误");
                }
                JsonObject product = products.get(order.productId);
                String refused = refuseBuy(user, product, order.amount);
                if (refused != null) {
                    return fail(1, refused);
                }
                if (order.fromBalance > user.balance) {
                    return fail(1, "余额不足");
                }
                // the money moves from the balance (and the card for the rest) into a new asset
                user.balance -= order.fromBalance;
                long remain = product.get("remain_amount").getAsLong() - order.amount;
                product.addProperty("remain_amount", remain);
                if (remain <= 0) {
                    product.addProperty("can_sell", false);
                    product.addProperty("is_sell_out", true);
                }
                order.status = "paid";
                Asset asset = new Asset();
                asset.id = nextId++;
                asset.productId = order.productId;
                asset.amount = order.amount;
                asset.name = product.get("name").getAsString();
                asset.annualRate = product.get("annual_rate").getAsInt();
                asset.duration = product.get("duration").getAsInt();
                asset.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                user.assets.add(asset);
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("pay", "支付成功", yuan(order.amount)));
                steps.add(keyValue("interest", "开始计息", asset.date));
                r.add("steps", steps);
                r.add("succeed_item", keyValue("asset", asset.name, yuan(order.amount)));
                JsonArray info = new JsonArray();
                info.add(keyValue(String.valueOf(asset.id), asset.name, yuan(asset.amount)));
                r.add("asset_info", info);
                r.addProperty("asset_id", asset.id);
                r.add("user", userJson(user));
                return r;
            }
            case "/order/cancel": {
                Order order = orders.get(number(p.get("order_id")));
                if (order == null || order.user != user || !order.status.equals("created")) {
                    return fail(1, "订单不存在");
                }
                order.status = "cancelled";
                return ok();
            }
            // --- assets ---
            case "/asset/stat/simple": {
                JsonObject r = ok();
                JsonArray total = new JsonArray();
                total.add(keyValue("total", "总资产", yuan(assetTotal(user) + user.balance)));
                total.add(keyValue("asset", "在投资产", yuan(assetTotal(user))));
                total.add(keyValue("balance", "可用余额", yuan(user.balance)));
                r.add("total_stat", total);
                // the assets tab reads its header from the status "total" and one tile per category
                JsonObject status = new JsonObject();
                status.addProperty("id", "total");
                JsonArray stat = new JsonArray();
                stat.add(keyValue("total_amount", "总资产(元)", yuan(assetTotal(user) + user.balance)));
                status.add("total_stat", stat);
                JsonArray statuses = new JsonArray();
                statuses.add(status);
                r.add("status", statuses);
                JsonArray categories = new JsonArray();
                categories.add(assetCategory("normal", "asset_list", "定期理财", yuan(assetTotal(user))));
                categories.add(assetCategory("balance_account", "", "余额账户", yuan(user.balance)));
                r.add("asset_categories", categories);
                JsonObject group = new JsonObject();
                group.addProperty("group_name", "定期理财");
                group.addProperty("group_type", "normal");
                JsonArray assets = new JsonArray();
                for (Asset asset : user.assets) {
                    assets.add(assetJson(asset));
                }
                group.add("assets", assets);
                JsonArray groups = new JsonArray();
                groups.add(group);
                r.add("ongoing_assets_groups", groups);
                r.addProperty("ts", System.currentTimeMillis());
                return r;
            }
            case "/single/asset/detail": {
                long id = number(p.get("asset_id"));
                for (Asset asset : user.assets) {
                    if (asset.id == id) {
                        JsonObject r = ok();
                        r.add("asset_detail", assetJson(asset));
                        r.addProperty("ts", System.currentTimeMillis());
                        return r;
                    }
                }
                return fail(1, "资产不存在");
            }
            case "/unbinding/uba/valid":
            case "/unbinding/uba/check":
            case "/unbinding/uba/confirm": {
                // unbinding a card: the card must be the user's; check and confirm want the owner's name,
                // id card number and the card's reserved phone
                Card card = null;
                for (Card c : user.cards) {
                    if (c.id == number(p.get("user_bank_account_id"))) {
                        card = c;
                    }
                }
                if (card == null) {
                    return fail(1, "银行卡不存在");
                }
                if (!path.endsWith("/valid")) {
                    if (user.name == null || !user.name.equals(p.get("name"))
                            || !user.idCard.equalsIgnoreCase(p.getOrDefault("id_card_number", ""))
                            || !card.reservePhone.equals(p.get("phone"))) {
                        return fail(1, "信息与绑卡信息不符");
                    }
                }
                JsonObject r = ok();
                if (path.endsWith("/confirm")) {
                    user.cards.remove(card);
                    r.addProperty("tip", card.bankName + "(尾号" + card.number.substring(card.number.length() - 4) + ")已解绑");
                }
                return r;
            }
            case "/order/history": {
                // the user's paid orders, newest first, pages from 1; asset_id narrows to that asset's product
                long assetProduct = -1;
                for (Asset asset : user.assets) {
                    if (asset.id == number(p.get("asset_id"))) {
                        assetProduct = asset.productId;
                    }
                }
                List<Order> list = new ArrayList<>();
                for (Order order : paidOrders(user)) {
                    if (assetProduct < 0 || order.productId == assetProduct) {
                        list.add(order);
                    }
                }
                long size = Math.max(1, number(p.get("page_size")));
                long from = (Math.max(1, number(p.get("page_no"))) - 1) * size;
                JsonArray infos = new JsonArray();
                for (int i = (int) from; i < list.size() && i < from + size; i++) {
                    Order order = list.get(i);
                    JsonObject o = new JsonObject();
                    o.addProperty("order_id", order.id);
                    o.addProperty("amount", order.amount);
                    o.addProperty("amount_unit", "元");
                    o.addProperty("status", 210);
                    o.addProperty("description", "交易成功");
                    o.addProperty("order_type", order.kind);
                    o.addProperty("create_at", order.at);
                    o.addProperty("product_name", orderTitle(order));
                    if (order.card != null) {
                        o.addProperty("bank_name", order.card.bankName);
                        o.addProperty("user_bank_account_code", order.card.number.substring(order.card.number.length() - 4));
                    }
                    infos.add(o);
                }
                JsonObject r = ok();
                r.addProperty("total_count", list.size());
                r.add("order_infos", infos);
                return r;
            }
            case "/account/details": {
                // the balance's movements (charges, withdrawals, buys from the balance), newest first, pages from 0
                List<Order> list = new ArrayList<>();
                for (Order order : paidOrders(user)) {
                    if (!order.kind.equals("buy") || order.fromBalance > 0) {
                        list.add(order);
                    }
                }
                long size = Math.max(1, number(p.get("page_size")));
                long from = Math.max(0, number(p.get("page_no"))) * size;
                JsonArray details = new JsonArray();
                for (int i = (int) from; i < list.size() && i < from + size; i++) {
                    Order order = list.get(i);
                    long change = order.kind.equals("recharge") ? order.amount
                            : -(order.kind.equals("buy") ? order.fromBalance : order.amount);
                    JsonArray detail = new JsonArray();
                    detail.add(keyValue("source", orderTitle(order), order.at));
                    detail.add(keyValue("amount", (change > 0 ? "+" : "-") + yuan(Math.abs(change)), "交易成功"));
                    JsonObject item = new JsonObject();
                    item.add("detail", detail);
                    item.add("steps", detail);
                    details.add(item);
                }
                JsonObject r = ok();
                r.add("details", details);
                return r;
            }
            case "/image/upload": {
                String image = p.get("image");
                if (empty(image)) {
                    return fail(1, "请选择图片");
                }
                user.avatar = image;
                user.avatarAt = System.currentTimeMillis() / 1000;
                JsonObject r = ok();
                r.add("user", userJson(user));
                return r;
            }
            case "/image/download": {
                JsonObject r = ok();
                r.addProperty("image", user.avatar == null ? "" : user.avatar);
                r.addProperty("updated_at", user.avatarAt);
                return r;
            }
            // --- messages, feedback, reminders ---
            case "/point/asset": {
                JsonObject r = ok();
                r.add("points", new JsonArray());
                return r;
            }
            case "/user/notifications": {
                long read = number(p.get("notification_id"));
                JsonArray list = new JsonArray();
                for (JsonObject message : user.messages) {
                    if (read != 0 && message.get("notification_id").getAsLong() == read) {
                        message.addProperty("read", true);
                    }
                    list.add(message);
                }
                JsonObject r = ok();
                r.add("notifications", list);
                return r;
            }
            case "/feedback/submit": {
                String text = p.get("feedback");
                if (empty(text)) {
                    return fail(1, "请输入反馈内容");
                }
                JsonObject mine = feedback(user, 0, text);
                JsonObject reply = feedback(user, 1, "感谢您的反馈，我们会尽快处理。");
                JsonObject r = ok();
                r.add("feedback", mine);
                r.add("auto_feedback", reply);
                return r;
            }
            case "/feedback/list": {
                long lastId = number(p.get("last_id"));
                JsonArray list = new JsonArray();
                for (JsonObject item : user.feedback) {
                    if (item.get("feedback_id").getAsLong() > lastId) {
                        list.add(item);
                    }
                }
                JsonObject r = ok();
                r.add("list", list);
                return r;
            }
            case "/user/reminders/set": {
                // reminders: Base64 of a JSON list of {reminder_id, status}
                JsonArray changes;
                try {
                    changes = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(
                            p.getOrDefault("reminders", "")), StandardCharsets.UTF_8)).getAsJsonArray();
                } catch (RuntimeException e) {
                    return fail(1, "参数错误");
                }
                for (JsonElement change : changes) {
                    String id = change.getAsJsonObject().get("reminder_id").getAsString();
                    if (user.reminders.containsKey(id)) {
                        user.reminders.put(id, change.getAsJsonObject().get("status").getAsInt());
                    }
                }
                return ok();
            }
            case "/user/reminders": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Integer> reminder : user.reminders.entrySet()) {
                    JsonObject item = keyValue(reminder.getKey(), REMINDERS.get(reminder.getKey()), "");
                    item.addProperty("status", reminder.getValue());
                    list.add(item);
                }
                JsonObject r = ok();
                r.add("reminders", list);
                return r;
            }
            default:
                return fail(1, "stand-in: " + path + " is not served");
        }
    }

    // --- state ---

    private User newUser(String phone, String password) {
        User user = new User();
        user.id = nextId++;
        user.phone = phone;
        user.password = password;
        for (String reminder : REMINDERS.keySet()) {
            user.reminders.put(reminder, 1);
        }
        JsonObject welcome = new JsonObject();
        welcome.addProperty("notification_id", nextId++);
        welcome.addProperty("message", "欢迎注册，开始您的理财之旅");
        welcome.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        welcome.addProperty("read", false);
        user.messages.add(welcome);
        users.put(phone, user);
        return user;
    }

    /** A new session for the user; the user's earlier sessions end (their next request gets code 3). */
    private JsonObject loggedIn(User user) {
        sessions.values().removeIf(u -> u == user);
        String sessionId = hex(16);
        sessions.put(sessionId, user);
        JsonObject r = ok();
        r.addProperty("session_id", sessionId);
        r.add("user", userJson(user));
        return r;
    }

    private JsonObject authorised(User user) {
        String id = hex(16);
        authSessions.put(id, user);
        JsonObject r = ok();
        r.addProperty("realname_session_id", id);
        return r;
    }

    private void issueSmsCode(String phone) {
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
    }

    private boolean useSmsCode(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    private Order newOrder(User user, String kind, long productId, long amount, Card card) {
        Order order = new Order();
        order.id = nextId++;
        order.user = user;
        order.kind = kind;
        order.productId = productId;
        order.amount = amount;
        order.card = card;
        order.payCode = hex(8);
        orders.put(order.id, order);
        return order;
    }

    private String refuseBuy(User user, JsonObject product, long amount) {
        if (product == null) {
            return "产品不存在";
        }
        if (!product.get("can_sell").getAsBoolean()) {
            return "该产品已售罄";
        }
        if (amount < product.get("min_amount").getAsLong()) {
            return "低于起购金额" + yuan(product.get("min_amount").getAsLong()) + "元";
        }
        if (amount > product.get("max_amount").getAsLong()) {
            return "超过限购金额" + yuan(product.get("max_amount").getAsLong()) + "元";
        }
        if (amount > product.get("remain_amount").getAsLong()) {
            return "超过剩余可投金额";
        }
        if (user.name == null) {
            return "请先实名认证";
        }
        return null;
    }

    private JsonObject bindCard(User user, Map<String, String> p) {
        String number = p.get("bank_card_number");
        if (number == null || !number.matches("\\d{12,19}")) {
            return fail(1, "请输入正确的银行卡号");
        }
        if (!BANKS.containsKey(number(p.get("bank_id")))) {
            return fail(1, "暂不支持该银行");
        }
        // 建设银行 binds a card only with the province and city where it was opened: code 418 asks for them
        if (number(p.get("bank_id")) == 3 && (p.get("province") == null || p.get("province").isEmpty() || p.get("city") == null || p.get("city").isEmpty())) {
            JsonObject r = fail(418, "请补充银行卡开户地");
            JsonObject bank = new JsonObject();
            bank.addProperty("bank_id", 3);
            bank.addProperty("bank_name", BANKS.get(3L));
            r.add("bank", bank);
            JsonArray provinces = new JsonArray();
            for (String[] region : new String[][]{{"北京", "北京"}, {"广东", "广州", "深圳"}}) {
                JsonObject province = new JsonObject();
                province.addProperty("province_name", region[0]);
                JsonArray cities = new JsonArray();
                for (int i = 1; i < region.length; i++) {
                    cities.add(region[i]);
                }
                province.add("cities", cities);
                provinces.add(province);
            }
            r.add("provinces", provinces);
            return r;
        }
        if (user.name == null) {
            return fail(1, "请先实名认证");
        }
        if (findCard(user, number) != null) {
            return fail(1, "该银行卡已绑定");
        }
        Card card = new Card();
        card.id = nextId++;
        card.number = number;
        card.bankId = number(p.get("bank_id"));
        card.bankName = BANKS.get(card.bankId);
        card.reservePhone = isPhone(p.get("reserve_phone")) ? p.get("reserve_phone") : user.phone;
        JsonArray others = cardsJson(user);
        user.cards.add(card);
        JsonObject r = ok();
        r.add("user_bank_account", cardJson(card));
        // AddBankCardActivity reads the new card as "add_card" and puts it before the others
        r.add("add_card", cardJson(card));
        r.add("success_pay_bank_cards", others);
        r.add("user", userJson(user));
        return r;
    }

    /** The order named by order_id, or else the user's latest open order of that kind (withdraw/do names none). */
    private Order openOrder(User user, String kind, Map<String, String> p) {
        Order order = orders.get(number(p.get("order_id")));
        if (order == null) {
            for (Order o : orders.values()) {
                if (o.user == user && o.kind.equals(kind) && o.status.equals("created") && (order == null || o.id > order.id)) {
                    order = o;
                }
            }
        }
        return order != null && order.user == user && order.kind.equals(kind) && order.status.equals("created")
                ? order : null;
    }

    private Card cardOf(User user, Map<String, String> p) {
        long id = number(p.get("user_bank_account_id"));
        for (Card card : user.cards) {
            if (card.id == id) {
                return card;
            }
        }
        return findCard(user, p.get("bank_card_number"));
    }

    private static Card findCard(User user, String number) {
        for (Card card : user.cards) {
            if (card.number.equals(number)) {
                return card;
            }
        }
        return null;
    }

    /** The user's paid orders, newest first. */
    private List<Order> paidOrders(User user) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.user == user && order.status.equals("paid")) {
                list.add(order);
            }
        }
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return list;
    }

    private String orderTitle(Order order) {
        JsonObject product = products.get(order.productId);
        return order.kind.equals("recharge") ? "充值" : order.kind.equals("withdraw") ? "提现"
                : product != null ? product.get("name").getAsString() : "购买";
    }

    private static long assetTotal(User user) {
        long total = 0;
        for (Asset asset : user.assets) {
            total += asset.amount;
        }
        return total;
    }

    private JsonObject feedback(User user, int type, String text) {
        JsonObject item = new JsonObject();
        item.addProperty("feedback_id", nextId++);
        item.addProperty("feedback_type", type);
        item.addProperty("created_at", System.currentTimeMillis() / 1000);
        item.addProperty("feedback", text);
        user.feedback.add(item);
        return item;
    }

    // --- JSON shapes ---

    private static JsonObject userJson(User user) {
        JsonObject u = new JsonObject();
        u.addProperty("user_id", user.id);
        u.addProperty("mobile_phone", user.phone);
        if (user.name != null) {
            u.addProperty("name", user.name);
        }
        u.addProperty("has_realname_verify", user.name != null);
        u.addProperty("need_realname_verify", user.name == null);
        u.addProperty("has_trade_password", user.tradePassword != null);
        u.addProperty("need_trade_password", user.tradePassword != null);
        u.addProperty("is_new_user", user.assets.isEmpty());
        u.add("success_pay_bank_cards", cardsJson(user));
        u.addProperty("updated_at", user.avatarAt);
        return u;
    }

    private static JsonArray cardsJson(User user) {
        JsonArray cards = new JsonArray();
        for (Card card : user.cards) {
            cards.add(cardJson(card));
        }
        return cards;
    }

    private static JsonObject cardJson(Card card) {
        JsonObject c = new JsonObject();
        c.addProperty("user_bank_account_id", card.id);
        c.addProperty("bank_id", card.bankId);
        c.addProperty("bank_name", card.bankName);
        c.addProperty("bank_card_mask_number", "**** " + card.number.substring(card.number.length() - 4));
        c.addProperty("reserve_phone", card.reservePhone);
        c.addProperty("is_available", true);
        // a fund account is opened on the card's own bank branch
        c.addProperty("has_open_fund_acco", card.fundOpened);
        JsonObject branch = new JsonObject();
        branch.addProperty("branch_bank_id", String.valueOf(card.bankId));
        branch.addProperty("branch_name", card.bankName);
        c.add("branch_bank", branch);
        // the card's bank with its limits (cents), which the charge screen checks the amount against
        JsonObject bank = new JsonObject();
        bank.addProperty("bank_id", card.bankId);
        bank.addProperty("bank_name", card.bankName);
        bank.addProperty("max_amount_per_pay", 5000000);
        bank.addProperty("max_amount_per_day", 20000000);
        c.add("bank", bank);
        return c;
    }

    private static JsonObject assetJson(Asset asset) {
        JsonObject a = new JsonObject();
        a.addProperty("asset_id", asset.id);
        a.addProperty("product_id", asset.productId);
        a.addProperty("asset_title", asset.name);
        a.addProperty("asset_type", "normal");
        a.addProperty("channel", "normal");
        a.addProperty("amount", asset.amount);
        a.addProperty("start_date", asset.date);
        a.addProperty("duration", asset.duration);
        a.addProperty("annual_rate", asset.annualRate);
        JsonArray tips = new JsonArray();
        tips.add(keyValue("amount", "投资金额", yuan(asset.amount)));
        tips.add(keyValue("expected_interest", "预期收益",
                yuan(asset.amount * asset.annualRate * asset.duration / (10000L * 365))));
        a.add("asset_tips", tips);
        return a;
    }

    /** One tile of the assets tab: its category (key = type, value = where it leads) and its total. */
    private static JsonObject assetCategory(String type, String target, String title, String total) {
        JsonArray items = new JsonArray();
        items.add(keyValue("category", type, target));
        items.add(keyValue("total_amount", title, total));
        JsonObject c = new JsonObject();
        c.add("category_items", items);
        return c;
    }

    private static JsonObject keyValue(String id, String key, String value) {
        JsonObject kv = new JsonObject();
        kv.addProperty("id", id);
        kv.addProperty("key", key);
        kv.addProperty("value", value);
        return kv;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", 0);
        r.addProperty("return_message", "成功");
        return r;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("return_message", message);
        return r;
    }

    // --- parameters ---

    /** The RSA fields come as Base64 (URL-safe, no padding) of RSA/OAEP(SHA-1) with the public key handed out. */
    private void decrypt(Map<String, String> p) {
        if (!"1".equals(p.get("encrypt_type"))) {
            return;
        }
        for (String key : ENCRYPTED) {
            String value = p.get(key);
            if (empty(value)) {
                continue;
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                p.put(key, new String(cipher.doFinal(Base64.getUrlDecoder().decode(value.replaceAll("\\s", ""))), StandardCharsets.UTF_8));
            } catch (Exception e) {
                p.put(key, "");   // unreadable: compares equal to nothing the user set
            }
        }
    }

    private static String smsParam(Map<String, String> p) {
        return first(p, "verify_code", "sms_code", "code", "captcha");
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (!empty(p.get(key))) {
                return p.get(key);
            }
        }
        return null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    private static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String yuan(long cents) {
        return String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    private static JsonObject kv(String id, String key, String value, String extra) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id); o.addProperty("key", key); o.addProperty("value", value); o.addProperty("extra", extra);
        return o;
    }
    private static String wan(long cents) {
        return java.math.BigDecimal.valueOf(cents).movePointLeft(6).stripTrailingZeros().toPlainString();
    }
    private final Map<Long, java.util.Set<String>> articleLikes = new HashMap<>();
}
