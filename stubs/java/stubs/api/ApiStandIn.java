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
 * "stubs.products" (default stubs/products.json). Amounts are in cents. The images its answers name are plain
 * PNGs it draws (/api/art/{width}x{height}/{rrggbb}.png).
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
            "new_password", "old_password", "insurance_secret_code"};
    private static final int MAX_WRONG_PASSWORDS = 5;
    /** From this many wrong login passwords on, a log-in also wants a voice code (/user/exist/voice/auth calls it). */
    private static final int VOICE_CODE_PASSWORDS = 2;
    /** The banks cards can be bound from (bank_id, name). */
    private static final Map<Long, String> BANKS = new LinkedHashMap<>();
    /** The reminders a user can switch on and off (id, title); all on for a new user. */
    private static final Map<String, String> REMINDERS = new LinkedHashMap<>();

    static {
        REMINDERS.put("payback", "回款提醒");
        REMINDERS.put("new_product", "新品上线提醒");
        REMINDERS.put("activity", "活动提醒");
        REMINDERS.put("checkin", "签到提醒");
        BANKS.put(1L, "招商银行");
        BANKS.put(2L, "工商银行");
        BANKS.put(3L, "建设银行");
    }

    /** The names of the fund types (fund_type of the fund products), and the return columns the fund lists rank by. */
    private static final Map<String, String> FUND_TYPES = new LinkedHashMap<>();
    private static final String[] FUND_RETURN_COLUMNS = {"近一月", "近三月", "近一年"};

    static {
        FUND_TYPES.put("moneyFund", "货币型");
        FUND_TYPES.put("bondFund", "债券型");
        FUND_TYPES.put("stockFund", "股票型");
    }

    /**
     * The finance lessons in their order: episode id, title, length in seconds, date, course (0: the lessons of
     * 小旺说财; else a financial_course_id of COURSES), online (false: announced, not out yet).
     */
    private static final Object[][] LESSONS = {
            {1L, "第1课 复利的力量", 3, "2026-12-01", 0L, true},
            {2L, "第2课 鸡蛋不放一个篮子", 4, "2026-12-08", 0L, true},
            {3L, "第3课 基金定投入门", 5, "2026-12-15", 0L, true},
            {11L, "第1讲 基金是什么", 3, "2026-11-02", 1L, true},
            {12L, "第2讲 怎样挑基金", 4, "2026-11-09", 1L, true},
            {13L, "第3讲 何时卖基金", 5, "2026-12-20", 1L, false},
    };
    /** The courses: financial_course_id, name, description. */
    private static final Object[][] COURSES = {
            {1L, "基金入门课", "三讲学会买基金"},
    };

    /** The lessons of a course (0: those of 小旺说财), in their order. */
    private static List<Object[]> courseLessons(long courseId) {
        List<Object[]> lessons = new ArrayList<>();
        for (Object[] lesson : LESSONS) {
            if ((Long) lesson[4] == courseId) {
                lessons.add(lesson);
            }
        }
        return lessons;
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
        /** agreed to the balance account's terms (/account/upgrade/agree); until then /account asks for it */
        boolean balanceAgreed;
        double voicePitch;
        /** depository (bank custody) account opened on the bank's page; the token names this user's pages */
        boolean depository;
        String depositoryToken, riskLevel;
        /** the kinds of the bank's pages whose form the user sent (a password page's since it was last handed out) */
        final java.util.Set<String> passwordPagesSent = new java.util.HashSet<>();
        /** the types of the contracts the user signed (/user/sign/contract) */
        final java.util.Set<String> contracts = new java.util.HashSet<>();
        /** the appointment to buy transfer products from the balance: {longest duration in days, amount in cents, lowest rate}, or null */
        long[] appointment;
        final List<Card> cards = new ArrayList<>();
        final List<Asset> assets = new ArrayList<>();
        // assets paid back whole (a jiejiegao payback), kept for the paid-back list
        final List<Asset> paidBack = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final List<JsonObject> feedback = new ArrayList<>();
        final Map<String, Integer> reminders = new LinkedHashMap<>();
        final List<JsonObject> coupons = new ArrayList<>(), bonuses = new ArrayList<>();
        /** the coupon codes the user exchanged on the coupon-code page */
        final java.util.Set<String> couponCodes = new java.util.HashSet<>();
        JsonObject policyHolder;
        /** the delivery address saved on the address page (stubs.WebPages), or null */
        JsonObject address;
        /** The user's pension / house portfolio plans: plan id (portfolio_pension_id / portfolio_house_id) → monthly amount. */
        final Map<Long, Long> portfolioPlans = new LinkedHashMap<>();
        /** A plan's day of the month to save on (8 unless changed), and the plans paused. */
        final Map<Long, Integer> planDays = new HashMap<>();
        final java.util.Set<Long> pausedPlans = new java.util.HashSet<>();
        /** The lessons the user started (1) or heard to the end (2): episode id → status. */
        final Map<Long, Integer> lessons = new HashMap<>();
    }

    static class Card {
        long id, bankId;
        String number, bankName, reservePhone;
        boolean fundOpened;
        /** bound to the depository account: the cards the user held when opening it on the bank's page */
        boolean depository;
    }

    static class Order {
        long id, productId, amount, fromBalance;
        String kind, payCode, status = "created";
        long discount, bonusUsed;
        JsonObject coupon, bonus;
        String planDay;   // an auto-invest plan's day of the month
        long planId;      // the pension / house plan a portfolio buy saves into (0: none)
        JsonObject dueDate;   // a product whose due date the buyer picks: the due-date answer for the chosen date
        final String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        User user;
        Card card;
    }

    static class Asset {
        long id, productId, amount;
        String name, date;
        int annualRate, duration;
        // a fund asset: its channel and fund type from the product, its dividend mode and the card it pays back to
        String channel = "normal", fundType, dividend = "reinvest";
        Card card;
        String transferredAt;   // a fund combination: when it was moved to the target weights (null: not yet)
        // where the asset pays back (bank_card = its card, virtual_account = the balance); a product with a
        // liquidate_fee_rate (in 1/10000) can be liquidated, at the fee liquidateFee while it is liquidating
        String payback = "bank_card";
        int liquidateFeeRate = -1;
        long liquidateFee;
        boolean liquidating;
        long planId;   // a portfolio asset's pension / house plan
        long transferOrderId;   // an education plan's transfer, once asked for (0: not yet)
        // its continue-invest plan (0: none): the amount going on at maturity into the product, paid back on the day
        long contInvestId, contAmount, contProductId;
        String contDay;
        // a portfolio asset: the user confirmed that it goes on by itself at maturity
        boolean autoContInvest;
        // the interest paid with it and the day when it was paid back
        long paidInterest;
        String paidBackDate;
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
        instance.articleReads.clear();
        instance.dailyAwards.clear();
        instance.shareTokens.clear();
        instance.consults.clear();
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
        // for the products that take them ("coupon_usable"): two minus coupons of the deposit plan, an
        // add-interest coupon of the fixed-term products, and a bonus of 15 yuan deducting 1 fen per yuan bought
        demo.coupons.add(coupon(nextId++, 3, "满1000减20", 2000, 100000, "zanqianbao"));
        demo.coupons.add(coupon(nextId++, 3, "满5000减100", 10000, 500000, "zanqianbao"));
        demo.coupons.add(coupon(nextId++, 1, "加息0.5%", 0, 0, "normal"));
        JsonObject bonus = new JsonObject();
        bonus.addProperty("bonus_id", nextId++);
        bonus.addProperty("amount", 1500);
        bonus.addProperty("deduct_rate", 100);
        demo.bonuses.add(bonus);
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
        if (path.startsWith("/art/")) {
            sendArt(exchange, path);
            return;
        }
        JsonObject answer;
        synchronized (ApiStandIn.class) {
            decrypt(params);
            answer = answer(path, params);
        }
        StandIns.send(exchange, 200, "application/json", answer.toString());
    }

    private JsonObject answer(String path, Map<String, String> p) {
        User holder = sessions.get(p.get("session_id"));
        if (holder != null) {
            // deposit months that fell due are paid back before any answer reads the assets or the balance
            settleMaturedDeposits(holder);
        }
        JsonObject served = homeAndMore(path, p);
        if (served != null) {
            return served;
        }
        switch (path) {
            // --- start and configuration ---
            case "/about/us": {
                JsonObject r = ok();
                r.addProperty("about_us_url", base + "/page/about");
                r.addProperty("faq_url", base + "/page/faq");
                for (String page : new String[] {"about_zhiwang", "digital_dranevex", "enterprise_honor", "our_partner", "praise_us"}) {
                    r.addProperty(page + "_url", base + "/page/" + page);
                }
                r.addProperty("user_protocol_url", base + "/page/user_protocol");
                r.addProperty("zhiwang_privacy_policy_url", base + "/page/privacy_policy");
                r.addProperty("order_protocol_url", base + "/page/order_protocol");
                r.addProperty("sms_fail_url", base + "/page/sms_fail");
                r.addProperty("questionnaire_survey_url", base + "/page/questionnaire");
                // More's 优惠活动 (the invite activity) and 兑换码 (the coupon-code page) rows
                r.addProperty("discount_activities_url", base + "/page/invite");
                r.addProperty("coupon_code_url", base + "/page/coupon_code");
                r.addProperty("newest_android_version", System.getProperty("stubs.newest.version", "5.8.2"));
                r.addProperty("show_start_screen", true);
                return r;
            }
            case "/image/config": {
                // The splash ad of this week, drawn for the screen size the app names: the fixed-term product on sale
                // with the highest rate, its page opened by a tap.
                int[] screen = "xxhdpi".equals(p.get("size")) ? new int[]{1080, 1920} : "hdpi".equals(p.get("size"))
                        ? new int[]{480, 800} : "mdpi".equals(p.get("size")) ? new int[]{320, 480} : new int[]{720, 1280};
                JsonObject best = null;
                for (JsonObject product : products.values()) {
                    if ("normal".equals(product.get("channel").getAsString()) && product.get("can_sell").getAsBoolean()
                            && product.get("should_display").getAsBoolean() && (best == null || product.get("annual_rate").getAsInt() > best.get("annual_rate").getAsInt())) {
                        best = product;
                    }
                }
                JsonArray splashes = new JsonArray();
                if (best != null) {
                    long week = today().with(java.time.DayOfWeek.MONDAY)
                            .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
                    JsonObject splash = new JsonObject();
                    splash.addProperty("img_url", art(screen[0], screen[1], 0xc62828 + best.get("annual_rate").getAsInt()));
                    splash.addProperty("start_time", week);
                    splash.addProperty("end_time", week + 7 * 86400000L);
                    splash.addProperty("desc", best.get("name").getAsString() + " 年化" + best.get("annual_rate_str").getAsString());
                    splash.addProperty("more_action_url", base + "/page/product_" + best.get("product_id").getAsString());
                    splashes.add(splash);
                }
                JsonObject r = ok();
                JsonObject home = new JsonObject();
                home.addProperty("image_url", "");
                r.add("home", home);
                r.add("splashes", splashes);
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
                    // the token names this share when the app reports it (/share/notify)
                    String token = hex(8);
                    shareTokens.put(token, new Object[]{inviter == null ? 0L : inviter.id, new java.util.HashSet<String>()});
                    share.addProperty("token", token);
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
                // A general alert of the newest fixed-term product on sale (shown on any tab each time the home
                // starts; a new install is welcomed), and for a user with bonuses, the bonuses to use.
                User viewer = sessions.get(p.get("session_id"));
                JsonObject newest = null;
                for (JsonObject product : products.values()) {
                    if ("normal".equals(product.get("channel").getAsString()) && product.get("can_sell").getAsBoolean()
                            && product.get("should_display").getAsBoolean()) {
                        newest = product;
                    }
                }
                JsonArray alerts = new JsonArray();
                if (newest != null) {
                    JsonObject alert = new JsonObject();
                    alert.addProperty("alert_id", newest.get("product_id").getAsLong());
                    alert.addProperty("alert_type", "new_product");
                    alert.addProperty("priority", 1);
                    alert.addProperty("title", "true".equals(p.get("is_first")) ? "欢迎来到智网" : "新品上线");
                    alert.addProperty("message", newest.get("name").getAsString() + "在售，年化" + newest.get("annual_rate_str").getAsString());
                    alert.addProperty("action_button_title", "去看看");
                    alert.addProperty("cancel_button_title", "知道了");
                    alert.addProperty("action_type", "h5");
                    alert.addProperty("action_context", base + "/page/product_" + newest.get("product_id").getAsString());
                    alerts.add(alert);
                }
                JsonArray bonusInfo = viewer == null ? null : bonusInfo(viewer);
                if (bonusInfo != null) {
                    JsonObject alert = new JsonObject();
                    alert.addProperty("alert_id", viewer.bonuses.get(viewer.bonuses.size() - 1).get("bonus_id").getAsLong());
                    alert.addProperty("alert_type", "reward");
                    alert.addProperty("priority", 2);
                    alert.addProperty("title", "红包");
                    alert.addProperty("message", bonusInfo.get(0).getAsJsonObject().get("key").getAsString());
                    alert.addProperty("action_button_title", "去使用");
                    alert.addProperty("cancel_button_title", "知道了");
                    alert.addProperty("action_type", "h5");
                    alert.addProperty("action_context", base + "/page/bonus");
                    alerts.add(alert);
                }
                addFirstBuyAlert(alerts, viewer);
                JsonObject r = ok();
                r.add("alerts", alerts);
                return r;
            }
            case "/alert/record":
                // the app reports an alert it showed (alert_id); nothing to keep
                return number(p.get("alert_id")) > 0 ? ok() : fail(1, "参数错误");
            case "/sys/note": {
                // The fixed-term tab names the products sold out; the fund tab, on a day without trading, the day
                // buys are confirmed; the assets tab, for a user with assets, the orders to see in the trade records.
                User viewer = sessions.get(p.get("session_id"));
                JsonObject r = ok();
                StringBuilder soldOut = new StringBuilder();
                for (JsonObject product : products.values()) {
                    if (product.has("is_sell_out") && product.get("is_sell_out").getAsBoolean()) {
                        soldOut.append(soldOut.length() == 0 ? "" : "、").append(product.get("name").getAsString());
                    }
                }
                if (soldOut.length() > 0) {
                    JsonObject note = new JsonObject();
                    note.addProperty("message", soldOut + "已售罄，明日10:00补充额度");
                    r.add("loan_sys_note", note);
                }
                java.time.LocalDate day = today();
                if (day.getDayOfWeek().getValue() > 5) {
                    JsonObject note = new JsonObject();
                    note.addProperty("message", "今日非交易日，基金申购将于" + day.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY)) + "确认");
                    r.add("fund_sys_note", note);
                }
                long continuing = viewer == null ? 0 : viewer.assets.stream().filter(a -> a.contInvestId != 0).count();
                if (continuing > 0) {
                    // assets set to continue at maturity: the page about it, whose link lists them
                    JsonObject note = new JsonObject();
                    note.addProperty("message", "您有" + continuing + "笔资产已设置到期续投，点此查看");
                    note.addProperty("target", "h5");
                    note.addProperty("context", base + "/page/cont_invest");
                    r.add("asset_sys_note", note);
                } else if (viewer != null && !viewer.assets.isEmpty()) {
                    JsonObject note = new JsonObject();
                    note.addProperty("message", "您有" + viewer.assets.size() + "笔出借，点此查看交易记录");
                    note.addProperty("target", "order_history");
                    r.add("asset_sys_note", note);
                }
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
                    if (user.wrongPasswords >= VOICE_CODE_PASSWORDS) {
                        JsonObject voice = kv("voice_auth", "密码已输错" + user.wrongPasswords + "次，请获取语音验证码验证身份",
                                "请留意来电，语音播报验证码", "60");
                        voice.addProperty("unit", "收不到来电？请联系[客服]");
                        r.add("voice_auth", voice);
                    }
                }
                return r;
            }
            case "/user/sms":
            case "/user/exist/voice/auth": {
                String phone = p.get("phone");
                if (!isPhone(phone)) {
                    return fail(1, "请输入正确的手机号");
                }
                JsonObject r = ok();
                // the voice code of a registration: a registered phone is told so, and gets no code
                if (path.endsWith("/voice/auth")) {
                    r.addProperty("exist", users.containsKey(phone));
                    if (users.containsKey(phone) && "0".equals(p.get("type"))) {
                        return r;
                    }
                }
                issueSmsCode(phone);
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
                if (user.wrongPasswords >= VOICE_CODE_PASSWORDS && !useSmsCode(user.phone, p.get("voice_code"))) {
                    return fail(1, "语音验证码错误");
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
                r.add("product_categories", catalog.get("product_categories").deepCopy());
                for (JsonElement category : r.getAsJsonArray("product_categories")) {
                    // the fund list's banner of each fund subject, its page leading to the subject
                    for (JsonObject subject : products.values()) {
                        if ("fund_subject".equals(subject.get("channel").getAsString())
                                && "fund".equals(category.getAsJsonObject().getAsJsonObject("title").get("key").getAsString())) {
                            JsonObject banner = new JsonObject();
                            banner.addProperty("group_id", "banner");
                            JsonArray info = new JsonArray();
                            info.add(keyValue("banner", art(720, 180, 0x1e88e5), base + "/page/fund_subject_" + subject.get("product_id").getAsString()));
                            banner.add("info", info);
                            banner.add("products", new JsonArray());
                            category.getAsJsonObject().getAsJsonArray("product_groups").add(banner);
                        }
                    }
                }
                addReassessEntrance(r, sessions.get(p.get("session_id")));
                addRiskMasks(r, sessions.get(p.get("session_id")));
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
                        l.addProperty("first_due_date", today().plusDays(l.get("min_days").getAsLong()).toString());
                        l.addProperty("last_due_date", today().plusDays(l.get("max_days").getAsLong()).toString());
                    }
                }
                JsonObject r = ok();
                r.add("product", productDetail(product));
                return r;
            }
            case "/product/fangdaibao/duedate": {
                // The chosen due date fixes the term in days and, by the product's rate layers, its rate.
                JsonObject product = products.get(number(p.get("product_id")));
                if (product == null || !product.has("detail_config")) {
                    return fail(1, "产品不存在");
                }
                java.time.LocalDate due = java.time.LocalDate.parse(p.get("selected_due_date"));
                long days = java.time.temporal.ChronoUnit.DAYS.between(today(), due);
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
            case "/fund/bank/branch/province/list": {
                // the provinces the branch banks are in (the calculators ask for them too, logged in or not)
                JsonArray provinces = new JsonArray();
                BRANCH_CITIES.keySet().forEach(provinces::add);
                JsonObject r = ok();
                r.add("provinces", provinces);
                return r;
            }
            case "/fund/history/data": {
                // a fund's net value curve (context "type": the curves it has) over the last month, drawn back from
                // today's net value by the fund's one-month return
                JsonObject fund = products.get(number(p.get("product_id")));
                if (fund == null || !fund.has("net_value")) {
                    return fail(1, "产品不存在");
                }
                JsonObject r = ok();
                JsonArray types = new JsonArray();
                types.add("net_value");
                r.add("show_types", types);
                if ("type".equals(p.get("context"))) {
                    return r;
                }
                double net = fund.get("net_value").getAsDouble();
                double monthReturn = fund.getAsJsonArray("returns").get(0).getAsDouble() / 100;
                JsonArray data = new JsonArray();
                double low = net, high = net;
                for (int day = 30; day >= 0; day--) {
                    double value = net / (1 + monthReturn * day / 30);
                    low = Math.min(low, value);
                    high = Math.max(high, value);
                    JsonObject point = new JsonObject();
                    point.addProperty("date", today().minusDays(day).toString());
                    JsonArray values = new JsonArray();
                    values.add(String.format("%.4f", value));
                    point.add("values", values);
                    data.add(point);
                }
                JsonObject category = new JsonObject();
                category.addProperty("pic_tip", "单位净值");
                category.addProperty("line_color", "#f25a2b");
                JsonArray categories = new JsonArray();
                categories.add(category);
                JsonObject tag = new JsonObject();
                tag.addProperty("name", "近一月");
                tag.addProperty("unit", "");
                tag.addProperty("days", 30);
                tag.add("categories", categories);
                tag.addProperty("lowest", low);
                tag.addProperty("highest", high);
                tag.addProperty("steps", 4);
                tag.add("data", data);
                JsonArray tags = new JsonArray();
                tags.add(tag);
                JsonObject curve = new JsonObject();
                curve.addProperty("type", "net_value");
                curve.addProperty("pic_name", "单位净值");
                curve.addProperty("time_tip", "净值日期 " + today());
                curve.addProperty("data_source_tip", "数据来源：基金公司");
                curve.add("tags", tags);
                JsonArray curves = new JsonArray();
                curves.add(curve);
                r.add("curves", curves);
                return r;
            }
            case "/homepage": {
                User viewer = sessions.get(p.get("session_id"));
                JsonArray onSale = new JsonArray();
                for (JsonObject product : products.values()) {
                    if (product.get("can_sell").getAsBoolean()) {
                        onSale.add(product);
                    }
                }
                JsonObject r = ok();
                r.add("products", onSale);
                r.add("infos", new JsonArray());
                r.add("entrance", homeEntrances(viewer));
                r.add("notification", homeNotification(viewer));
                JsonObject portfolioPlan = new JsonObject();
                portfolioPlan.add("planning_types", new com.google.gson.Gson().toJsonTree(planningTypes()));
                r.add("portfolio_plan", portfolioPlan);
                JsonObject wangCourse = new JsonObject();
                JsonArray courseTitles = new JsonArray();
                for (Object[] lesson : courseLessons(0)) {
                    courseTitles.add(keyValue(String.valueOf(lesson[0]), (String) lesson[1], ""));
                }
                wangCourse.add("courses", courseTitles);
                JsonArray wangItems = new JsonArray();
                wangItems.add(keyValue("title_icon", "小旺说财", ""));
                wangCourse.add("course_items", wangItems);
                r.add("wang_course", wangCourse);
                return r;
            }
            case "/investment/planning": {
                // The calculators of the portfolio products on sale, a banner per article theme leading to the
                // articles, the courses; a logged-in user is offered a consultation until asking for one, and a user
                // with bonuses sees them.
                User viewer = sessions.get(p.get("session_id"));
                JsonObject r = ok();
                r.add("planning_types", new com.google.gson.Gson().toJsonTree(planningTypes()));
                JsonArray banners = new JsonArray();
                for (int i = 0; i < ARTICLES.length; i++) {
                    JsonObject banner = new JsonObject();
                    banner.addProperty("banner_item_id", (Long) ARTICLES[i][0]);
                    banner.addProperty("background_image", art(720, 180, 0x43a047 + 0x101010 * i));
                    banner.addProperty("item_type", "H5");
                    banner.addProperty("item_url", base + "/page/articles?callback=article_list");
                    banners.add(banner);
                }
                r.add("banner_items", banners);
                JsonArray contents = new JsonArray();
                for (Object[] course : COURSES) {
                    JsonObject content = new JsonObject();
                    content.addProperty("financial_course_id", (Long) course[0]);
                    content.addProperty("title", (String) course[1]);
                    content.addProperty("subtitle", (String) course[2]);
                    content.addProperty("image_url", art(200, 200, 0xfb8c00));
                    content.addProperty("resource_type", "course");
                    content.addProperty("resource_url", base + "/page/course_" + course[0]);
                    content.addProperty("resource_total", "共" + courseLessons((Long) course[0]).size() + "讲");
                    contents.add(content);
                }
                JsonObject courses = new JsonObject();
                courses.addProperty("title", "理财课");
                courses.add("contents", contents);
                r.add("courses", courses);
                if (viewer != null && !consults.containsKey(viewer.id)) {
                    JsonArray consult = new JsonArray();
                    consult.add(kv("before_click", "不知道怎么规划？", "顾问一对一为您制定计划", "联系顾问"));
                    consult.add(kv("after_click", "", "已收到，顾问将致电" + viewer.phone.substring(0, 3) + "****" + viewer.phone.substring(7), ""));
                    r.add("portfolio_plan_consult", consult);
                }
                JsonArray bonusInfo = viewer == null ? null : bonusInfo(viewer);
                if (bonusInfo != null) {
                    r.add("bonus_info_item", kv("bonus", base + "/page/bonus", "", art(96, 96, 0xe53935)));
                }
                return r;
            }
            case "/product/fund/list":
            case "/product/auto_invest/list": {
                // Without a type: the fund types of the funds on sale (type_list). With one: that type's funds, each
                // with its net value and its returns over one month, three months and a year (the columns to rank by).
                String type = p.getOrDefault("type", "");
                JsonArray types = new JsonArray();
                java.util.Set<String> seenTypes = new java.util.HashSet<>();
                JsonArray funds = new JsonArray();
                for (JsonObject product : products.values()) {
                    if (!"fund".equals(product.get("channel").getAsString()) || !product.has("returns")) {
                        continue;
                    }
                    String fundType = product.get("fund_type").getAsString();
                    if (seenTypes.add(fundType)) {
                        types.add(keyValue(fundType, fundType, FUND_TYPES.getOrDefault(fundType, fundType)));
                    }
                    if (fundType.equals(type)) {
                        JsonArray left = new JsonArray();
                        left.add(kv("net_value", "单位净值", product.get("net_value").getAsString(), ""));
                        JsonArray right = new JsonArray();
                        JsonArray returns = product.getAsJsonArray("returns");
                        for (int i = 0; i < returns.size(); i++) {
                            right.add(kv("return_" + i, FUND_RETURN_COLUMNS[i], returns.get(i).getAsString(), "%"));
                        }
                        JsonArray items = new JsonArray();
                        items.add(left);
                        items.add(right);
                        JsonObject fund = new JsonObject();
                        fund.addProperty("product_id", product.get("product_id").getAsString());
                        fund.addProperty("number", product.get("fund_code").getAsString());
                        fund.addProperty("name", product.get("name").getAsString());
                        fund.add("items", items);
                        funds.add(fund);
                    }
                }
                JsonObject r = ok();
                if (type.isEmpty()) {
                    r.add("type_list", types);
                    return r;
                }
                JsonArray tips = new JsonArray();
                JsonArray leftTips = new JsonArray();
                leftTips.add("单位净值");
                JsonArray rightTips = new JsonArray();
                for (String column : FUND_RETURN_COLUMNS) {
                    rightTips.add(column);
                }
                tips.add(leftTips);
                tips.add(rightTips);
                JsonObject data = new JsonObject();
                data.addProperty("type", type);
                data.addProperty("date", today().toString());
                data.addProperty("name_tip", "基金名称");
                data.add("detail_tips", tips);
                data.addProperty("col2_default_index", 0);
                data.add("products", funds);
                r.add("data", data);
                return r;
            }
            case "/product/fund/subject": {
                // A fund subject (a product of channel fund_subject) holds the funds of its fund_type.
                JsonObject subject = products.get(number(p.get("subject_id")));
                if (subject == null || !"fund_subject".equals(subject.get("channel").getAsString())) {
                    return fail(1, "专题不存在");
                }
                JsonArray funds = new JsonArray();
                for (JsonObject product : products.values()) {
                    if ("fund".equals(product.get("channel").getAsString())
                            && subject.get("fund_type").equals(product.get("fund_type"))) {
                        funds.add(product);
                    }
                }
                JsonArray infos = new JsonArray();
                infos.add(kv("title_info", subject.get("name").getAsString(), funds.size() + "只" + FUND_TYPES.getOrDefault(subject.get("fund_type").getAsString(), "") + "基金", ""));
                infos.add(kv("more_info", "了解更多", base + "/page/fund_subject_" + subject.get("product_id").getAsString(), subject.get("description").getAsString()));
                JsonObject r = ok();
                r.addProperty("title", subject.get("name").getAsString());
                r.add("info_items", infos);
                r.add("products", funds);
                return r;
            }
            case "/house/page/info": {
                // The calculator's first values: a logged-in user has ready what the balance and assets hold, and
                // saves each month what the user's latest plan saves; the others start from 20万 and 5000 a month.
                User viewer = sessions.get(p.get("session_id"));
                long ready = viewer == null ? 20 : (viewer.balance + assetTotal(viewer)) / 1000000;
                long monthly = 5000;
                if (viewer != null) {
                    for (long amount : viewer.portfolioPlans.values()) {
                        monthly = amount / 100;
                    }
                }
                JsonObject r = ok();
                JsonArray infos = new JsonArray();
                infos.add(kv("page_title", "购房计算器", "", ""));
                infos.add(kv("total_need", "总共需要", "100", "万"));
                infos.add(kv("current_total", "已准备", String.valueOf(ready), "万"));
                infos.add(kv("plan_time", "计划时间", "5", "年"));
                infos.add(kv("monthly_invest_amount", "每月可存", String.valueOf(monthly), "元"));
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
                // the plan as entered: years, monthly yuan, and what is ready in 万
                JsonArray setPlan = new JsonArray();
                setPlan.add(kv("plan_time", "计划时间", String.valueOf(years), "年"));
                setPlan.add(kv("monthly_invest_amount", "每月投入", String.valueOf(monthly / 100), "元"));
                setPlan.add(kv("plan_invest_amount", "首次投入", String.valueOf(have / 1000000), "万"));
                r.add("set_plan", setPlan);
                r.addProperty("hold_advice_title", "持有建议");
                r.add("hold_advice", fundAdvice(products.get(961L)));
                return r;
            }
            case "/liquidate/product": {
                // Transfer list: the sellable transfer products shown in lists, sorted by sort_rule (a product field) in sort_order, one page.
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject product : products.values()) {
                    if ("liquidate".equals(product.get("channel").getAsString()) && product.get("can_sell").getAsBoolean()
                            && (!product.has("should_display") || product.get("should_display").getAsBoolean())) {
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
            case "/pension/calculate/programs":
            case "/pension/program/update": {
                long age = number(p.getOrDefault("age", "30")), retire = number(p.getOrDefault("retire_age", "60"));
                long income = number(p.getOrDefault("income", "1000000"));
                if (age <= 0) age = 30;
                if (retire <= age) retire = 60;
                if (income <= 0) income = 1000000;
                // 60% of the monthly income (cents), or, updated, the monthly amount (cents) the user wants, after
                // retiring for 20 years; social security pays 40% of it, the difference is saved over the months left
                long after = p.containsKey("month_payback_amount") ? number(p.get("month_payback_amount")) : income * 6 / 10;
                long need = after * 12 * 20;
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
                monthlyReturn.add(kv("amount", String.valueOf(after / 100), "退休后每月领取(元)", String.valueOf(after)));
                program.add("monthly_return", monthlyReturn);
                JsonArray retireAge = new JsonArray();
                retireAge.add(kv("age", "退休年龄", String.valueOf(retire), ""));
                program.add("retire_age", retireAge);
                JsonArray details = new JsonArray();
                details.add(kv("next_step_button", "", "下一步", "1"));
                details.add(kv("button_title", "开始投资", "", "1"));
                details.add(kv("portion", "", "0", ""));
                details.add(kv("amount_limit", "100000", "5000000", "每月1000至50000元"));
                details.add(kv("invest_plan", "我的投资计划", base + "/page/invest_plan", "查看"));
                details.add(keyValue("bottom_page_url", "", base + "/page/pension_trial"));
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
                JsonObject advice = new JsonObject();
                advice.addProperty("hold_advice_title", "持有建议");
                advice.add("hold_advice", fundAdvice(products.get(960L)));
                r.add("investment_advice", advice);
                return r;
            }
            case "/pension/plan/article": {
                long id = number(p.get("article_id"));
                if (id < 1 || id > 2) {
                    return fail(1, "文章不存在");
                }
                articleReads.merge(id, 1, Integer::sum);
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
            // --- finance lessons: a logged-in user's lessons carry the status the app reported ---
            case "/financial/courses":
            case "/wang/course": {
                User listener = sessions.get(p.get("session_id"));
                JsonArray contents = new JsonArray();
                List<Object[]> lessons = courseLessons(0);
                int count = lessons.size();
                for (int i = 0; i < count; i++) {
                    long id = (Long) lessons.get(i)[0];
                    JsonObject content = new JsonObject();
                    content.addProperty("id", id);
                    content.addProperty("financial_course_episode_id", id);
                    content.addProperty("title", (String) lessons.get(i)[1]);
                    content.addProperty("audio_seconds", (Integer) lessons.get(i)[2]);
                    content.addProperty("resource_type", "audio");
                    content.addProperty("resource_url", base + "/page/lesson_" + id);
                    content.addProperty("status", listener == null ? 0 : listener.lessons.getOrDefault(id, 0));
                    JsonArray tags = new JsonArray();
                    tags.add(lessons.get(i)[2] + "秒");
                    tags.add((String) lessons.get(i)[3]);
                    content.add("tags", tags);
                    JsonObject order = new JsonObject();
                    order.addProperty("ASC", i + 1);
                    order.addProperty("DESC", count - i);
                    JsonObject rule = new JsonObject();
                    rule.add("serial_num", order);
                    content.add("sort_rule", rule);
                    contents.add(content);
                }
                JsonObject r = ok();
                if (path.equals("/wang/course")) {
                    r.addProperty("title", "小旺说财");
                    r.addProperty("resource_total", "共" + count + "课");
                    r.add("wang_courses", contents);
                    return r;
                }
                JsonArray items = new JsonArray();
                items.add(keyValue("title_icon", "小旺说财", ""));
                items.add(keyValue("view_all", "查看全部", ""));
                JsonObject wang = new JsonObject();
                wang.add("contents", contents);
                wang.add("course_items", items);
                r.addProperty("title", "财商课");
                r.add("wang_courses", wang);
                JsonArray courses = new JsonArray();
                for (Object[] course : COURSES) {
                    JsonObject content = new JsonObject();
                    content.addProperty("financial_course_id", (Long) course[0]);
                    content.addProperty("title", (String) course[1]);
                    content.addProperty("subtitle", (String) course[2]);
                    JsonArray tags = new JsonArray();
                    tags.add("共" + courseLessons((Long) course[0]).size() + "讲");
                    tags.add((String) course[2]);
                    content.add("tags", tags);
                    content.addProperty("update_tip", "更新中");
                    content.addProperty("update_status", 1);
                    courses.add(content);
                }
                JsonObject chosen = new JsonObject();
                chosen.addProperty("title", "精选课程");
                chosen.add("contents", courses);
                r.add("financial_courses", chosen);
                if (listener != null) {
                    // the daily award for listening, received today (1) or not yet (0)
                    JsonObject award = new JsonObject();
                    award.addProperty("status", today().toString().equals(dailyAwards.get(listener.id)) ? 1 : 0);
                    award.addProperty("title", "每日听课奖励");
                    award.addProperty("content", "每天听课满5分钟，领1元红包");
                    award.addProperty("go_on", "继续听课");
                    award.addProperty("go_on_hint", "再听%s即可领取奖励");
                    award.addProperty("receive_award", "领取奖励");
                    award.addProperty("already_received", "今日已领取");
                    r.add("daily_award", award);
                }
                return r;
            }
            case "/financial/course/list": {
                // a course and its lessons; its progress counts the lessons the user heard to the end
                User listener = sessions.get(p.get("session_id"));
                long courseId = number(p.get("financial_course_id"));
                for (Object[] course : COURSES) {
                    if ((Long) course[0] != courseId) {
                        continue;
                    }
                    JsonArray episodes = new JsonArray();
                    int finished = 0;
                    for (Object[] lesson : courseLessons(courseId)) {
                        int status = listener == null ? 0 : listener.lessons.getOrDefault((Long) lesson[0], 0);
                        finished += status == 2 ? 1 : 0;
                        JsonObject episode = new JsonObject();
                        episode.addProperty("financial_course_episode_id", (Long) lesson[0]);
                        episode.addProperty("title", (String) lesson[1]);
                        episode.addProperty("audio_seconds", (Integer) lesson[2]);
                        episode.addProperty("status", status);
                        episode.addProperty("is_online", (Boolean) lesson[5] ? 1 : 0);
                        episode.addProperty("tags_content", (Boolean) lesson[5] ? "" : lesson[3] + "上线");
                        episode.addProperty("resource_url", base + "/page/lesson_" + lesson[0]);
                        episodes.add(episode);
                    }
                    JsonObject progress = new JsonObject();
                    progress.addProperty("title", "学习进度");
                    progress.addProperty("button_content", finished == 0 ? "开始学习" : "继续学习");
                    progress.addProperty("total", episodes.size());
                    progress.addProperty("current", finished);
                    int participants = 0;
                    for (User u : users.values()) {
                        boolean heard = false;
                        for (Object[] lesson : courseLessons(courseId)) {
                            heard |= u.lessons.containsKey((Long) lesson[0]);
                        }
                        participants += heard ? 1 : 0;
                    }
                    JsonObject r = ok();
                    r.addProperty("cover", art(200, 200, 0xfb8c00));
                    r.addProperty("total_participant", participants + "人参与学习");
                    r.addProperty("title", (String) course[1]);
                    r.addProperty("name", (String) course[1]);
                    r.addProperty("description", (String) course[2]);
                    r.add("progress", progress);
                    r.add("financial_course_episodes", episodes);
                    return r;
                }
                return fail(1, "课程不存在");
            }
            case "/financial/course/player": {
                long id = number(p.get("financial_course_episode_id"));
                for (Object[] lesson : LESSONS) {
                    if ((Long) lesson[0] == id) {
                        JsonObject item = new JsonObject();
                        item.addProperty("financial_course_episode_id", id);
                        item.addProperty("audio_url", base + "/lesson/audio_" + id + ".mp3");
                        item.addProperty("audio_seconds", (Integer) lesson[2]);
                        item.addProperty("title", (String) lesson[1]);
                        item.addProperty("subtitle", "小旺说财");
                        item.addProperty("resource_url", base + "/page/lesson_" + id);
                        JsonObject r = ok();
                        r.add("audio_item", item);
                        return r;
                    }
                }
                return fail(1, "课程不存在");
            }
            case "/financial/course/episode/start":
            case "/financial/course/episode/finish": {
                User listener = sessions.get(p.get("session_id"));
                if (listener != null) {
                    listener.lessons.merge(number(p.get("financial_course_episode_id")),
                            path.endsWith("/finish") ? 2 : 1, Math::max);
                }
                return ok();
            }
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
                if (path.equals("/user/trade/pwdchange")) {
                    return loggedIn(user); // the app takes the new session the change hands out
                }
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
                if (!user.depository) {
                    r.addProperty("trusteeship_url", depositoryPage(user, "open"));
                }
                return r;
            }
            // --- depository account: opened on the bank's page (stubs.WebPages hands its form here) ---
            case "/new/trusteeship/account/query": {
                if (user.name == null) {
                    return fail(1, "请先实名认证");
                }
                JsonObject r = ok();
                JsonObject product = products.get(number(p.get("product_id")));
                if (product != null && product.has("contract")) {
                    // a product under a contract of its own: the contract to sign and the account to open, asked together
                    JsonObject contract = product.getAsJsonObject("contract").deepCopy();
                    String type = contract.get("type_name").getAsString();
                    contract.addProperty("url", base + "/page/protocol_contract_" + type);
                    JsonObject trusteeship = new JsonObject();
                    trusteeship.addProperty("has_open_trusteeship", user.depository ? 0 : 1);
                    trusteeship.addProperty("has_trusteeship_biz_auth", user.depository);
                    trusteeship.addProperty("trusteeship_url", depositoryPage(user, "open"));
                    trusteeship.addProperty("trusteeship_url_title", "开通存管账户");
                    trusteeship.addProperty("button_title", user.depository ? "同意并签署" : "同意并开通存管账户");
                    trusteeship.addProperty("image", art(600, 800, 0x1e88e5));
                    r.addProperty("is_integrated", true);
                    r.add("trusteeship", trusteeship);
                    r.add("contracts", contract);
                    r.addProperty("need_contract", !user.contracts.contains(type));
                    r.addProperty("need_trusteeship", !user.depository);
                    r.addProperty("detail_url", base + "/page/depository_notes");
                    return r;
                }
                r.addProperty("is_integrated", false);
                r.addProperty("has_open_trusteeship", user.depository);
                r.addProperty("has_trusteeship_biz_auth", user.depository);
                if (!user.depository) {
                    r.addProperty("trusteeship_url", depositoryPage(user, "open"));
                    r.addProperty("trusteeship_url_title", "开通存管账户");
                }
                return r;
            }
            case "/query/trusteeship/url": {
                if (!user.depository) {
                    return fail(1, "请先开通存管账户");
                }
                if ("cgb_bind_card".equals(p.get("type")) || "cgb_update_mobile".equals(p.get("type"))) {
                    return cardPage(user, p);
                }
                JsonObject r = ok();
                r.addProperty("page_url", depositoryPage(user, p.getOrDefault("type", "")));
                return r;
            }
            // --- risk assessment: asked once; the level follows the sum of the chosen option indexes ---
            case "/user/risk/test": {
                if (user.riskLevel != null) {
                    return fail(5005, "已完成风险测评，您的风险等级为：" + user.riskLevel);
                }
                JsonObject r = ok();
                JsonArray questions = new JsonArray();
                String[][] asked = {{"您的投资经验", "无|1-3年|3年以上"}, {"可承受的亏损", "不能亏损|10%以内|30%以内"},
                        {"投资期限", "1年以内|1-3年|3年以上"}};
                for (String[] q : asked) {
                    JsonObject kv = new JsonObject();
                    kv.addProperty("key", q[0]);
                    kv.addProperty("value", q[1]);
                    questions.add(kv);
                }
                r.add("questions", questions);
                r.add("infos", new JsonArray());
                return r;
            }
            case "/user/risk/test/submit": {
                if (riskLevel(p.get("answers")) == null) {
                    return fail(1, "请回答全部问题");
                }
                user.riskLevel = riskLevel(p.get("answers"));
                JsonObject r = ok();
                r.addProperty("return_message", "风险测评完成，您的风险等级为：" + user.riskLevel);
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
            case "/user/bank/cards/change": {
                // a portfolio plan asset moves to another card of the user, one with a fund account opened
                Asset asset = assetOf(user, number(p.get("asset_id")));
                Card card = cardOf(user, p);
                if (asset == null || !asset.channel.startsWith("portfolio_")) {
                    return fail(1, "资产不存在");
                }
                if (card == null || !card.fundOpened) {
                    return fail(1, "请先开通该银行卡的基金账户");
                }
                asset.card = card;
                JsonObject r = ok();
                r.add("user_bank_account", cardJson(card));
                return r;
            }
            case "/user/bank/cards/add":
                return bindCard(user, p);
            case "/bank/card/identify": {
                // the bank of a card number, told by its first six digits
                String number = p.getOrDefault("bank_card_number", "");
                long bankId = number.startsWith("622588") ? 1 : number.startsWith("622202") ? 2 : number.startsWith("621700") ? 3 : 0;
                if (bankId == 0) {
                    return fail(1, "暂不支持该银行");
                }
                JsonObject bank = new JsonObject();
                bank.addProperty("bank_id", bankId);
                bank.addProperty("bank_name", BANKS.get(bankId));
                bank.addProperty("max_amount_per_pay", 5000000);
                bank.addProperty("max_amount_per_day", 20000000);
                JsonObject r = ok();
                r.add("bank", bank);
                return r;
            }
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
                if (!user.balanceAgreed) {
                    // the upgrade dialog: its rows and the terms to agree to
                    items.add(keyValue("upgrade_tip", "余额账户升级", "同意并升级"));
                    items.add(keyValue("grow", "余额随时可用", "可用余额" + yuan(user.balance) + "元，买入、提现随时使用"));
                    items.add(keyValue("convenience", "回款直达余额", "到期回款可选择回到余额，再投资无需充值"));
                    items.add(keyValue("ability", "充值提现", "已绑定" + user.cards.size() + "张银行卡，均可充值提现"));
                    JsonObject terms = new JsonObject();
                    terms.addProperty("protocol_content", "我已阅读并同意[《余额账户服务协议》]");
                    terms.addProperty("h5", base + "/page/protocol_balance_account");
                    r.add("protocol_entity", terms);
                }
                // the balance earns no interest; its pages link to the balance records; withdrawals go to the first card
                items.add(kv("yesterday_interest", "昨日收益(元)", "0.00", base + "/page/balance_interest"));
                items.add(kv("total_interest", "累计收益(元)", "0.00", base + "/page/balance_interest"));
                if (!user.cards.isEmpty()) {
                    Card card = user.cards.get(0);
                    items.add(kv("withdraw_card", "提现银行卡", cardName(card),
                            base + "/page/withdraw_card"));
                }
                r.add("account_items", items);
                return r;
            }
            case "/valid/recharge": {
                JsonArray info = new JsonArray();
                info.add(keyValue("input_amount", "充值金额", ""));
                info.add(keyValue("card_tip", "充值到账户余额", yuan(user.balance)));
                JsonObject r = ok();
                // with a depository account the charge goes into it, paid on the bank's page
                r.addProperty("need_trusteeship", user.depository);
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
                // with a depository account the trade password is given on the bank's page
                r.addProperty("need_trusteeship", user.depository);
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
                JsonObject r = ok();
                r.addProperty("return_message", issueSmsCode(card.reservePhone));
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", amount);
                // a card of the depository account is charged on the bank's page, then the charge is queried
                r.addProperty("is_integrated", card.depository);
                if (card.depository) {
                    r.addProperty("trusteeship_url", passwordPage(user, "recharge") + "&order_id=" + order.id);
                }
                return r;
            }
            case "/withdraw/sms": {
                long amount = number(p.get("amount"));
                if (amount <= 0) {
                    return fail(1, "请输入金额");
                }
                if (!user.depository && user.tradePassword != null && !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                if (amount > user.balance) {
                    return fail(1, "余额不足");
                }
                if (user.cards.isEmpty()) {
                    return fail(1, "请先绑定银行卡");
                }
                newOrder(user, "withdraw", 0, amount, user.cards.get(0));
                JsonObject r = ok();
                r.addProperty("return_message", issueSmsCode(user.phone));
                r.addProperty("pay_amount", amount);
                if (user.depository) {
                    r.addProperty("trusteeship_url", passwordPage(user, "withdraw"));
                }
                return r;
            }
            case "/recharge/sms/resend":
            case "/withdraw/sms/resend": {
                Order order = openOrder(user, path.startsWith("/withdraw") ? "withdraw" : "recharge", p);
                if (order == null) {
                    return fail(1, "订单不存在");
                }
                if (order.kind.equals("withdraw") && user.depository && !user.passwordPagesSent.contains("withdraw")) {
                    return fail(40003, "请在银行页面输入交易密码");
                }
                JsonObject r = ok();
                r.addProperty("return_message", issueSmsCode(order.kind.equals("withdraw") ? user.phone : order.card.reservePhone));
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
                if (withdraw && !user.passwordPagesSent.contains("withdraw") && user.tradePassword != null
                        && !user.tradePassword.equals(p.get("trade_password"))) {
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
                // a user without real name may start a buy: the app verifies the name first (first buy)
                if (refused != null && !(user.name == null && refused.equals("请先实名认证"))) {
                    return fail(1, refused);
                }
                // a portfolio plan's buy starts at the plan's monthly amount
                Long planned = user.portfolioPlans.get(number(first(p, "portfolio_pension_id", "portfolio_house_id")));
                if (planned != null) {
                    product = product.deepCopy();
                    product.add("input_amount", kv("input_amount", "每月投入", "请输入金额", String.valueOf(planned)));
                }
                if ("liquidate".equals(product.get("channel").getAsString())) {
                    // a transfer: the interest of 100 yuan over the days left, from the first fen on
                    JsonObject step = new JsonObject();
                    step.addProperty("amount", 0);
                    step.addProperty("unit_interest", product.get("annual_rate").getAsInt() / 100.0 * product.get("duration").getAsInt() / 365);
                    step.add("annual_rate_str", product.get("annual_rate_str"));
                    JsonArray steps = new JsonArray();
                    steps.add(step);
                    product = product.deepCopy();
                    product.add("unit_interest_steps", steps);
                    product.addProperty("interest_tip", "预期收益");
                }
                if (!product.has("unit_interest") && product.get("duration").getAsInt() > 0 && termDays(product) > 0) {
                    // a product of fixed term (not one whose due date the buyer picks, which this request doesn't
                    // carry): the interest of 100 yuan over the term, as its detail shows it
                    product = product.deepCopy();
                    product.addProperty("unit_interest", product.get("annual_rate").getAsInt() / 100.0 * termDays(product) / 365);
                }
                product = withPayAccount(user, product);
                JsonObject r = ok();
                r.add("user", userJson(user));
                r.add("product", product);
                if (product.has("insurance_info")) {
                    // the policy holder is the user; the declaration and help pages are this server's
                    JsonObject shown = product.deepCopy();
                    JsonObject info = shown.getAsJsonObject("insurance_info");
                    info.addProperty("declaration", base + info.get("declaration").getAsString());
                    info.addProperty("help_tip", base + info.get("help_tip").getAsString());
                    JsonArray tips = new JsonArray();
                    tips.add(keyValue("name", "投保人", user.name));
                    tips.add(keyValue("idcard_number", "身份证号", user.idCard == null ? "" : user.idCard.replaceAll("(?<=.{4}).(?=.{4})", "*")));
                    tips.add(keyValue("phone", "手机号", user.phone));
                    info.add("user_info_tips", tips);
                    r.add("product", shown);
                    r.add("provinces", INSURANCE_REGIONS);
                }
                if (product.has("coupon_usable")) {
                    // the user's coupons (suitable: made for this product's channel; the first is the default) and bonuses
                    JsonArray suitable = new JsonArray();
                    JsonArray unsuitable = new JsonArray();
                    for (JsonObject c : user.coupons) {
                        (c.get("channel").equals(product.get("channel")) ? suitable : unsuitable).add(c);
                    }
                    if (suitable.size() > 0) {
                        r.add("default_coupon", suitable.get(0));
                    }
                    r.add("suitable_coupons", suitable);
                    r.add("unsuitable_coupons", unsuitable);
                    JsonArray bonuses = new JsonArray();
                    user.bonuses.stream().filter(b -> b.get("amount").getAsLong() > 0).forEach(bonuses::add);
                    r.add("bonuses", bonuses);
                }
                if (product.has("crowd_fund_plans")) {
                    // the delivery address is entered on the address page, which hands its id back to the app
                    JsonObject address = new JsonObject();
                    address.addProperty("address_url", base + "/page/address");
                    if (user.address != null) {
                        address.add("default_deliver_address", user.address);
                    }
                    r.add("deliver_address_info", address);
                }
                return r;
            }
            case "/pension/program/start": {
                // the retirement program becomes a plan saving into the pension portfolio monthly (cents) what social
                // security leaves of the need, over the months to retiring; modified (修改计划), the plan it names
                // saves the new amount, with the trade password
                long age = number(p.get("age")), retire = number(p.get("retire_age"));
                long monthly = retire > age ? (number(p.get("total_need")) - number(p.get("social_security"))) / ((retire - age) * 12) : 0;
                if (monthly <= 0) {
                    return fail(1, "请先计算养老方案");
                }
                return savePlan(user, p, "portfolio_pension_id", monthly);
            }
            case "/pension/program/trial/version/start": {
                // the trial retirement plan: 1000 yuan a month into the pension portfolio
                long planId = nextId++;
                user.portfolioPlans.put(planId, 100000L);
                JsonObject r = ok();
                r.addProperty("portfolio_pension_id", planId);
                r.addProperty("product_id", 960);
                return r;
            }
            case "/pension/plan/show": {
                // setting up a pension plan: its monthly amount and the days of the month it can be paid on
                Long monthly = user.portfolioPlans.get(number(p.get("portfolio_pension_id")));
                if (monthly == null) {
                    return fail(1, "计划不存在");
                }
                JsonObject firstSet = new JsonObject();
                firstSet.add("amount", kv("amount", "每月投入(元)", String.valueOf(monthly / 100), ""));
                JsonArray saving = new JsonArray();
                saving.add(kv("date", "扣款日期", "", ""));
                firstSet.add("fund_saving", saving);
                JsonArray infos = new JsonArray();
                infos.add(kv("page_title", "养老计划", "", ""));
                infos.add(kv("input_amount", "每月投入", "", String.valueOf(monthly)));
                infos.add(kv("button_title", "确认定投", "", ""));
                JsonArray days = new JsonArray();
                for (int d = 1; d <= 28; d++) {
                    days.add(kv(String.valueOf(d), "每月" + d + "日", "每月" + d + "日扣款", d == 8 ? "1" : ""));
                }
                JsonObject r = ok();
                r.add("first_set_info", firstSet);
                r.add("infos", infos);
                r.add("pay_date", days);
                return r;
            }
            case "/pension/plan/submit": {
                // the plan saves the amount monthly from the card's fund account on the chosen day
                long planId = number(p.get("portfolio_pension_id"));
                if (!user.portfolioPlans.containsKey(planId)) {
                    return fail(1, "计划不存在");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                Card card = cardOf(user, p);
                if (card == null || !card.fundOpened) {
                    return fail(1, "请先开通基金账户");
                }
                long day = number(p.get("pay_date")), amount = number(p.get("amount"));
                if (day < 1 || day > 28) {
                    return fail(1, "请选择扣款日期");
                }
                String refused = refuseBuy(user, products.get(960L), amount);
                if (refused != null) {
                    return fail(1, refused);
                }
                user.portfolioPlans.put(planId, amount);
                user.planDays.put(planId, (int) day);
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("plan", "养老计划已设置", "每月" + day + "日 " + yuan(amount) + "元"));
                r.add("steps", steps);
                JsonArray actions = new JsonArray();
                actions.add(kv("buy_product", "立即投入首月", "", ""));
                r.add("actions", actions);
                return r;
            }
            case "/pension/project": {
                // the plan's product; next_step 0: buy its first month
                if (!user.portfolioPlans.containsKey(number(p.get("portfolio_pension_id")))) {
                    return fail(1, "计划不存在");
                }
                JsonObject r = ok();
                r.add("product", products.get(960L));
                r.addProperty("next_step", 0);
                return r;
            }
            case "/house/program/start": {
                // the house program becomes a plan saving its monthly amount (cents) into the house portfolio;
                // modified (修改计划), the plan it names saves the new amount, with the trade password
                long monthly = number(p.get("monthly_invest_amount"));
                if (monthly <= 0 || number(p.get("plan_time")) <= 0) {
                    return fail(1, "请输入正确的计划");
                }
                return savePlan(user, p, "portfolio_house_id", monthly);
            }
            case "/house/plan/show": {
                // setting up a house plan: its product, monthly amount and the days of the month it can be paid on
                Long monthly = user.portfolioPlans.get(number(p.get("portfolio_house_id")));
                if (monthly == null) {
                    return fail(1, "计划不存在");
                }
                JsonArray saving = new JsonArray();
                saving.add(kv("product_id", "961", "", ""));
                saving.add(kv("page_title", "购房计划", "", ""));
                saving.add(kv("input_amount", "每月投入", yuan(monthly) + "元", String.valueOf(monthly)));
                saving.add(kv("button_title", "确认定投", "", ""));
                JsonObject firstSet = new JsonObject();
                firstSet.add("fund_saving", saving);
                JsonArray days = new JsonArray();
                for (int d = 1; d <= 28; d++) {
                    days.add(kv(String.valueOf(d), "每月" + d + "日", "每月" + d + "日扣款", d == 8 ? "1" : ""));
                }
                JsonObject r = ok();
                r.add("first_set_info", firstSet);
                r.add("pay_date", days);
                if (!user.planDays.containsKey(number(p.get("portfolio_house_id")))) {
                    // until the plan is set: the overview of its monthly saving and the portfolio's funds, its button
                    // leading on to setting the plan
                    JsonArray introInfos = new JsonArray();
                    introInfos.add(keyValue("title", "购房计划", ""));
                    introInfos.add(keyValue("invest_desc", "每月定投购房计划组合，分散投资以下基金", ""));
                    introInfos.add(keyValue("auto_invest", "每月投入(元)", yuan(monthly)));
                    introInfos.add(keyValue("button", "设置定投", ""));
                    JsonArray subProducts = new JsonArray();
                    for (JsonElement e : products.get(961L).getAsJsonArray("combination")) {
                        JsonObject fund = products.get(e.getAsJsonObject().get("product_id").getAsLong());
                        JsonArray fundInfos = new JsonArray();
                        fundInfos.add(keyValue("weight", "占比", e.getAsJsonObject().get("weight").getAsInt() + "%"));
                        fundInfos.add(keyValue("net_value", "单位净值", fund.get("net_value").getAsString()));
                        JsonObject sub = new JsonObject();
                        sub.add("type", keyValue("fund", fund.get("name").getAsString(), ""));
                        sub.add("infos", fundInfos);
                        subProducts.add(sub);
                    }
                    JsonObject intro = new JsonObject();
                    intro.add("infos", introInfos);
                    intro.add("sub_products", subProducts);
                    r.add("intro", intro);
                }
                return r;
            }
            case "/house/plan/submit": {
                // the plan saves monthly from the card's fund account on the chosen day
                Long monthly = user.portfolioPlans.get(number(p.get("portfolio_house_id")));
                if (monthly == null) {
                    return fail(1, "计划不存在");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                Card card = cardOf(user, p);
                if (card == null || !card.fundOpened) {
                    return fail(1, "请先开通基金账户");
                }
                long day = number(p.get("pay_date"));
                if (day < 1 || day > 28) {
                    return fail(1, "请选择扣款日期");
                }
                user.planDays.put(number(p.get("portfolio_house_id")), (int) day);
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("plan", "定投计划已设置", "每月" + day + "日 " + yuan(monthly) + "元"));
                r.add("fund_steps", steps);
                JsonArray actions = new JsonArray();
                actions.add(kv("next_pay", "立即投入首月", "961", ""));
                r.add("actions", actions);
                return r;
            }
            case "/house/redeem/valid": {
                // a house portfolio redeems its funds by a share of at least 10%, paid back to the card it was bought with
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"portfolio_house".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                JsonArray tips = new JsonArray();
                tips.add(kv("redeem_portion", "赎回比例(%)", "最低10%", "10"));
                tips.add(kv("total_amount", "可赎回金额", String.valueOf(asset.amount), ""));
                tips.add(kv("amount_tip", "预计赎回%s元", "", ""));
                if (asset.card != null) {
                    tips.add(kv("redeem_card", "到账银行卡", asset.card.bankName, ""));
                }
                JsonObject option = new JsonObject();
                option.add("redeem_type", kv("fund", "赎回基金", "按比例赎回计划中的基金", ""));
                option.add("redeem_tips", tips);
                JsonArray options = new JsonArray();
                options.add(option);
                addInitialCapitalOption(options, asset);
                JsonObject r = ok();
                r.add("options", options);
                return r;
            }
            case "/house/redeem": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"portfolio_house".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                if ("p2p".equals(p.get("redeem_type"))) {
                    return releaseInitialCapital(user, asset);
                }
                long portion = number(p.get("portion"));
                if (portion < 10 || portion > 100) {
                    return fail(1, "最低可赎回比例不能低于10%");
                }
                long amount = asset.amount * portion / 100;
                asset.amount -= amount;
                if (asset.amount == 0) {
                    user.assets.remove(asset);
                }
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("redeem", "赎回申请已提交", yuan(amount) + "元"));
                steps.add(keyValue("remain", "计划剩余", yuan(asset.amount) + "元"));
                r.add("fund_steps", steps);
                return r;
            }
            case "/portfolioplan/fee": {
                // checks the amount of a portfolio buy before the trade password is asked (the app names no product:
                // the pension or the house portfolio, by the plan it names)
                JsonObject product = products.get(p.containsKey("product_id") ? number(p.get("product_id"))
                        : p.containsKey("portfolio_house_id") ? 961L : 960L);
                long planId = number(first(p, "portfolio_pension_id", "portfolio_house_id"));
                if (planId != 0 && !user.portfolioPlans.containsKey(planId)) {
                    return fail(1, "计划不存在");
                }
                String refused = refuseBuy(user, product, number(p.get("amount")));
                return refused != null ? fail(1, refused) : ok();
            }
            case "/pay/sms": {
                JsonObject product = products.get(number(p.get("product_id")));
                long amount = number(p.get("amount"));
                String refused = refuseBuy(user, product, amount);
                if (refused != null) {
                    return fail(1, refused);
                }
                // unit products: a whole count of units within the product's (or crowdfunding plan's) bounds
                JsonObject units = product.has("hjs_info") ? product.getAsJsonObject("hjs_info") : null;
                long unitCents = units == null ? 0 : units.get("unit_amount").getAsLong();
                if (product.has("crowd_fund_plans")) {
                    for (JsonElement plan : product.getAsJsonArray("crowd_fund_plans")) {
                        if (plan.getAsJsonObject().get("crowd_fund_plan_id").getAsLong() == number(p.get("crowd_fund_plan_id"))) {
                            units = new JsonObject();
                            units.add("min_unit_count", plan.getAsJsonObject().get("min_count"));
                            units.add("max_unit_count", plan.getAsJsonObject().get("max_count"));
                            unitCents = plan.getAsJsonObject().get("unit_amount").getAsLong();
                        }
                    }
                    if (units == null) {
                        return fail(1, "请选择众筹档位");
                    }
                    if (number(p.get("deliver_address_id")) <= 0) {
                        return fail(1, "请填写收货地址");
                    }
                }
                if (units != null) {
                    long count = number(p.get("unit_count"));
                    if (count < units.get("min_unit_count").getAsLong() || count > units.get("max_unit_count").getAsLong()
                            || amount != count * unitCents) {
                        return fail(1, "购买份数有误");
                    }
                }
                // a depository product's trade password is given on the bank's page once the order is made
                boolean depositoryBuy = product.has("need_trusteeship") && product.get("need_trusteeship").getAsBoolean();
                if (depositoryBuy && !user.depository) {
                    return fail(1, "请先开通存管账户");
                }
                if (!depositoryBuy && user.tradePassword != null && !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                if (product.has("insurance_info") && (user.policyHolder == null
                        || !user.policyHolder.get("code").getAsString().equals(p.get("insurance_secret_code")))) {
                    return fail(1, "请先填写投保人信息");
                }
                // the chosen coupon (once the amount reaches its limit) and bonus lower what is paid
                JsonObject coupon = byId(user.coupons, "coupon_id", p.get("coupon_id"));
                JsonObject bonus = byId(user.bonuses, "bonus_id", p.get("order_deduct_id"));
                if (p.get("coupon_id") != null && (coupon == null || !coupon.get("channel").equals(product.get("channel"))
                        || coupon.get("limit_amount").getAsLong() > amount)) {
                    return fail(1, "该优惠券不可用");
                }
                long bonusUsed = bonus == null ? 0 : Math.min(bonus.get("amount").getAsLong(), amount / bonus.get("deduct_rate").getAsLong());
                long pay = amount - bonusUsed - (coupon == null ? 0 : coupon.get("amount").getAsLong());
                boolean fromBalance = "virtual_account".equalsIgnoreCase(p.get("pay_account"));
                long balancePart = fromBalance ? pay : Math.min(number(p.get("balance_account_amount")), pay);
                Card card = cardOf(user, p);
                if (balancePart > user.balance) {
                    return fail(1, "余额不足");
                }
                if (balancePart < amount && card == null && !empty(p.get("bank_card_number"))) {
                    // a first buy pays with a new card, which binds it
                    JsonObject bound = bindCard(user, p);
                    if (bound.get("return_code").getAsInt() != 0) {
                        return bound;
                    }
                    card = user.cards.get(user.cards.size() - 1);
                }
                if (balancePart < pay && card == null) {
                    return fail(1, "请选择银行卡");
                }
                Order order = newOrder(user, "buy", number(p.get("product_id")), amount, card);
                order.fromBalance = balancePart;
                order.coupon = coupon;
                order.bonus = bonus;
                order.bonusUsed = bonusUsed;
                order.discount = amount - pay;
                order.planId = number(first(p, "portfolio_pension_id", "portfolio_house_id"));
                if ("portfolio_education".equals(product.get("channel").getAsString())) {
                    order.planId = nextId++;   // an education buy starts a plan of its own
                }
                if (!empty(p.get("selected_due_date"))) {
                    order.dueDate = answer("/product/fangdaibao/duedate", p).getAsJsonObject("detail");
                }
                JsonObject r = ok();
                r.addProperty("return_message", issueSmsCode(card != null ? card.reservePhone : user.phone));
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", pay);
                r.addProperty("balance_account_amount", balancePart);
                r.addProperty("is_integrated", false);
                if (depositoryBuy) {
                    r.addProperty("trusteeship_url", passwordPage(user, "pay_password") + "&order_id=" + order.id);
                }
                if (card != null) {
                    r.add("user_bank_account", cardJson(card));
                }
                return r;
            }
            case "/trusteeship/pwdverify/query":
            case "/pay/sms/resend": {
                // a depository order goes on after the bank's password page: its SMS code is sent now
                Order order = orders.get(number(p.get("order_id")));
                if (order == null || order.user != user || !order.kind.equals("buy") || !order.status.equals("created")) {
                    return fail(1, "订单不存在");
                }
                if (!user.depository) {
                    return fail(1, "请先开通存管账户");
                }
                if (path.startsWith("/trusteeship") && !user.passwordPagesSent.contains("pay_password")) {
                    return fail(40003, "请在银行页面输入交易密码");
                }
                JsonObject r = ok();
                if (path.equals("/pay/sms/resend")) {
                    if (number(p.get("amount")) != order.amount) {
                        return fail(1, "订单信息不符");
                    }
                    r.addProperty("return_message", issueSmsCode(order.card != null ? order.card.reservePhone : user.phone));
                    r.addProperty("order_id", order.id);
                    r.addProperty("pay_code", order.payCode);
                    r.addProperty("pay_amount", order.amount);
                }
                return r;
            }
            case "/fund/auto/invest/show": {
                // a fund's auto-invest terms: monthly on a chosen day, a new plan (plan_id 0)
                JsonObject product = products.get(number(p.get("product_id")));
                if (product == null || !"fund".equals(product.get("channel").getAsString())) {
                    return fail(1, "产品不存在");
                }
                if (user.riskLevel != null && riskAboveUser(user, product.get("product_id").getAsLong())) {
                    // a fund above the tested level: the risk test again, whose page goes back to the buy
                    JsonObject r = fail(1, "该基金风险高于您的风险等级" + user.riskLevel);
                    JsonObject alert = new JsonObject();
                    alert.addProperty("more_action_tip", "重新测评");
                    alert.addProperty("more_action_target", "h5");
                    alert.addProperty("more_action_context", base + "/page/risk_test?next=finish");
                    alert.addProperty("close_tip", "取消");
                    r.add("alert", alert);
                    return r;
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
                order.planDay = p.get("period_date");
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("plan", "定投计划已设置", ("month".equals(p.get("period")) ? "每月" : p.get("period"))
                        + p.get("period_date") + "日 " + yuan(amount) + "元"));
                r.add("fund_steps", steps);
                r.add("user", userJson(user));
                return r;
            }
            case "/fund/auto/invest/list":
            case "/fund/auto/invest/termination": {
                // the running plans of a fund (list), or all stopped plans (termination)
                boolean stopped = path.endsWith("/termination");
                JsonArray plans = new JsonArray();
                for (Order order : orders.values()) {
                    if (order.user == user && order.status.equals(stopped ? "stopped" : "plan")
                            && (stopped || order.productId == number(p.get("product_id")))) {
                        JsonObject plan = new JsonObject();
                        plan.addProperty("name", orderTitle(order));
                        plan.addProperty("plan_id", order.id);
                        plan.addProperty("product_id", order.productId);
                        JsonArray info = new JsonArray();
                        info.add(keyValue("amount", "每期金额(元)", yuan(order.amount)));
                        info.add(keyValue("period", "扣款日", "每月" + order.planDay + "日"));
                        info.add(keyValue("status", "状态", stopped ? "已终止" : "进行中"));
                        plan.add("info", info);
                        plans.add(plan);
                    }
                }
                JsonObject r = ok();
                r.add("plans", plans);
                r.add("tip", keyValue("tip", "什么是定投", base + "/page/what_is_auto_invest"
                        + (stopped ? "" : "?product_id=" + number(p.get("product_id")))));
                r.add("new_auto_invest", keyValue("new", "", "新建定投"));
                return r;
            }
            case "/fund/auto/invest/detail":
            case "/fund/auto/invest/stop": {
                Order plan = orders.get(number(p.get("plan_id")));
                if (plan == null || plan.user != user || !(plan.status.equals("plan") || plan.status.equals("stopped"))) {
                    return fail(1, "定投计划不存在");
                }
                if (path.endsWith("/stop")) {
                    if (!plan.status.equals("plan")) {
                        return fail(1, "定投计划已终止");
                    }
                    if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                        return fail(1, "交易密码错误");
                    }
                    plan.status = "stopped";
                    return ok();
                }
                boolean running = plan.status.equals("plan");
                JsonArray infos = new JsonArray();
                infos.add(keyValue("name", orderTitle(plan), running ? "[进行中]" : "[已终止]"));
                infos.add(keyValue("amount", "每月" + plan.planDay + "日 定投", yuan(plan.amount) + "元"));
                infos.add(keyValue("bank_card", "扣款银行卡 ", cardName(plan.card)));
                JsonArray records = new JsonArray();
                JsonObject record = keyValue(plan.at, yuan(plan.amount) + "元", "计划已设置");
                record.addProperty("extra", "0");
                records.add(record);
                JsonArray action = new JsonArray();
                action.add(running ? keyValue("end", "", "终止") : keyValue("restart", "", "重新开启"));
                // the plan card opens its terms, row by row
                JsonArray details = new JsonArray();
                details.add(keyValue("fund", "定投基金", orderTitle(plan)));
                details.add(keyValue("amount", "每期金额", yuan(plan.amount) + "元"));
                details.add(keyValue("period", "扣款日", "每月" + plan.planDay + "日"));
                details.add(keyValue("bank_card", "扣款银行卡", infos.get(2).getAsJsonObject().get("value").getAsString()));
                details.add(keyValue("created", "设置时间", plan.at));
                details.add(keyValue("status", "状态", running ? "进行中" : "已终止"));
                JsonObject r = ok();
                r.add("infos", infos);
                r.add("details", details);
                r.add("records", records);
                r.add("action", action);
                return r;
            }
            case "/fund/reassess/products": {
                // after a risk test: the running plans of funds riskier than the user's level, to stop or keep
                if (user.riskLevel == null) {
                    return fail(1, "请先完成风险测评");
                }
                JsonArray plans = new JsonArray();
                for (Order order : orders.values()) {
                    if (order.user == user && order.status.equals("plan") && riskAboveUser(user, order.productId)) {
                        JsonObject plan = new JsonObject();
                        plan.addProperty("product_id", order.productId);
                        plan.addProperty("name", orderTitle(order));
                        JsonArray items = new JsonArray();
                        items.add(keyValue("identity", "plan", String.valueOf(order.id)));
                        items.add(keyValue("amount", "每月" + order.planDay + "日定投(元)", yuan(order.amount)));
                        JsonObject selected = keyValue("selected", "", "");
                        selected.addProperty("extra", "1");
                        items.add(selected);
                        plan.add("product_list_items", items);
                        plans.add(plan);
                    }
                }
                JsonObject group = new JsonObject();
                group.addProperty("group_name", "以下定投基金的风险高于您的风险承受能力");
                group.add("products", plans);
                JsonArray groups = new JsonArray();
                groups.add(group);
                JsonArray infos = new JsonArray();
                infos.add(keyValue("title", "基金风险再评估", ""));
                infos.add(keyValue("info", "您的风险等级为" + user.riskLevel, ""));
                infos.add(keyValue("reassess_button", "重新测评", base + "/page/risk_test?next=fund_reassess"));
                JsonObject stop = keyValue("stop_button", "终止定投", "终止后这些计划将不再扣款");
                stop.addProperty("extra", "stop");
                infos.add(stop);
                JsonObject keep = keyValue("continue_button", "继续定投", "");
                keep.addProperty("extra", "continue");
                infos.add(keep);
                JsonObject r = ok();
                r.add("infos", infos);
                r.add("product_groups", groups);
                return r;
            }
            case "/fund/reassess/action": {
                // identity: Base64 of the JSON array of the chosen plans' identity items
                List<Order> chosen = new ArrayList<>();
                try {
                    for (JsonElement item : JsonParser.parseString(new String(Base64.getMimeDecoder().decode(
                            p.getOrDefault("identity", "")), StandardCharsets.UTF_8)).getAsJsonArray()) {
                        Order plan = orders.get(number(item.getAsJsonObject().get("value").getAsString()));
                        if (plan == null || plan.user != user || !plan.status.equals("plan")) {
                            return fail(1, "定投计划不存在");
                        }
                        chosen.add(plan);
                    }
                } catch (RuntimeException e) {
                    return fail(1, "参数错误");
                }
                boolean stop = "stop".equals(p.get("action_type"));
                if (stop && (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password")))) {
                    return fail(1, "交易密码错误");
                }
                for (Order plan : chosen) {
                    if (stop) {
                        plan.status = "stopped";
                    }
                }
                JsonObject r = ok();
                r.add("info", keyValue("result", stop ? "已终止" + chosen.size() + "个定投计划" : "已确认继续定投",
                        stop ? "已终止的计划可在定投终止列表中查看" : "计划将按期扣款"));
                r.getAsJsonObject("info").addProperty("extra", "完成");
                return r;
            }
            case "/fund/auth/code/send": {
                // opening a fund account on the card creates the buy order and sends one SMS code for both
                // (for a portfolio plan, amount 0: the account only)
                JsonObject product = products.get(number(p.get("product_id")));
                long amount = number(p.get("amount"));
                boolean accountOnly = amount == 0 && (number(first(p, "portfolio_pension_id", "portfolio_house_id")) != 0
                        || "1".equals(p.get("action_context")));   // 1: a portfolio asset's card change
                String refused = accountOnly ? null : refuseBuy(user, product, amount);
                if (refused != null) {
                    return fail(1, refused);
                }
                Card card = cardOf(user, p);
                if (card == null) {
                    return fail(1, "请选择银行卡");
                }
                Order order = newOrder(user, accountOnly ? "account" : "buy", number(p.get("product_id")), amount, card);
                JsonObject r = ok();
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", amount);
                r.add("user_bank_account", cardJson(card));
                r.addProperty("return_message", issueSmsCode(card.reservePhone));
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
                user.coupons.remove(order.coupon);
                if (order.bonus != null) {
                    order.bonus.addProperty("amount", order.bonus.get("amount").getAsLong() - order.bonusUsed);
                }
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
                // a chosen due date: the term runs to it, at the rate of its layer
                asset.annualRate = order.dueDate == null ? product.get("annual_rate").getAsInt()
                        : order.dueDate.get("real_annual_rate").getAsInt();
                asset.duration = order.dueDate == null ? product.get("duration").getAsInt()
                        : order.dueDate.get("duration_days").getAsInt();
                asset.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                asset.channel = product.get("channel").getAsString();
                asset.fundType = product.has("fund_type") ? product.get("fund_type").getAsString() : null;
                asset.card = order.card;
                asset.liquidateFeeRate = product.has("liquidate_fee_rate") ? product.get("liquidate_fee_rate").getAsInt() : -1;
                asset.planId = order.planId;
                user.assets.add(asset);
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("pay", "支付成功", yuan(order.amount - order.discount)));
                steps.add(keyValue("interest", "开始计息", asset.date));
                r.add("steps", steps);
                r.add("succeed_item", keyValue("asset", asset.name, yuan(order.amount)));
                JsonArray info = new JsonArray();
                info.add(keyValue(String.valueOf(asset.id), asset.name, yuan(asset.amount)));
                r.add("asset_info", info);
                r.addProperty("asset_id", asset.id);
                if ("normal".equals(asset.channel)) {
                    // the result page asks where the asset goes at maturity: the accounts of its payback page, or on
                    // into a monthly-interest product (its terms in cont_invest_tips, principal and interest)
                    Map<String, String> q = new HashMap<>(p);
                    q.put("asset_id", String.valueOf(asset.id));
                    JsonObject paybackInfo = answer("/fetch/payback/account", q).getAsJsonObject("payback_account_info");
                    paybackInfo.addProperty("asset_id", asset.id);
                    paybackInfo.addProperty("payback_tip", asset.name + "将于" + java.time.LocalDate.parse(asset.date)
                            .plusDays(asset.duration) + "到期");
                    for (JsonObject next : products.values()) {
                        if ("yuexitong".equals(next.get("channel").getAsString()) && next.get("can_sell").getAsBoolean()) {
                            long amount = asset.amount + asset.amount * asset.annualRate * asset.duration / (10000L * 365);
                            paybackInfo.getAsJsonArray("accounts").add(kv("cont_invest", "到期续投", "到期本息转入" + next.get("name").getAsString(), "0"));
                            JsonArray tips = new JsonArray();
                            tips.add(keyValue("header", "", "到期续投"));
                            tips.add(kv("annual_rate", "预期年化", next.get("annual_rate_str").getAsString(), art(48, 48, 0xfb8c00)));
                            tips.add(kv("amount", "续投金额", yuan(amount) + "元", String.valueOf(amount)));
                            tips.add(keyValue("duration", "续投期限", next.get("duration_str").getAsString()));
                            tips.add(keyValue("bottom", "", asset.name + "到期后本息自动转入" + next.get("name").getAsString()));
                            tips.add(keyValue("product_detail", "查看产品详情", base + "/page/product_" + next.get("product_id").getAsString()));
                            tips.add(keyValue("product_id", "", next.get("product_id").getAsString()));
                            paybackInfo.add("cont_invest_tips", tips);
                            break;
                        }
                    }
                    r.add("payback_account_info", paybackInfo);
                }
                if (product.has("insurance_info") && user.policyHolder != null) {
                    r.addProperty("buy_success_tip", "电子保单将发送至" + user.policyHolder.get("email").getAsString());
                }
                if (product.get("channel").getAsString().startsWith("portfolio_")) {
                    // a pension / house portfolio's result page reads its own block
                    JsonObject plan = new JsonObject();
                    plan.add("steps", steps);
                    plan.add("tip", keyValue("tip", "温馨提示", "之后每月按计划投入"));
                    plan.add("asset_item", keyValue("asset", asset.name, String.valueOf(asset.id)));
                    r.add("portfolio_plan_result", plan);
                }
                r.add("user", userJson(user));
                return r;
            }
            case "/rsa/pub/key": {
                // the key the policy holder's code is encrypted with: this server's own
                JsonObject r = ok();
                r.addProperty("pub_key", "-----BEGIN RSA PUBLIC KEY-----\n"
                        + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END RSA PUBLIC KEY-----");
                return r;
            }
            case "/valid/insurance": {
                // the policy holder's e-mail, service region of the list and 6-digit code, kept for the insurance order
                JsonObject product = products.get(number(p.get("product_id")));
                if (product == null || !product.has("insurance_info")) {
                    return fail(1, "产品不存在");
                }
                String email = p.get("email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return fail(1856, "邮箱地址不合法");
                }
                boolean inRegion = false;
                for (JsonElement region : INSURANCE_REGIONS) {
                    inRegion |= region.getAsJsonObject().get("province").getAsString().equals(p.get("province"))
                            && region.getAsJsonObject().getAsJsonArray("cities").contains(new com.google.gson.JsonPrimitive(String.valueOf(p.get("city"))));
                }
                if (!inRegion) {
                    return fail(1856, "不在保险服务区域");
                }
                String code = p.get("insurance_secret_code");
                if (code == null || !code.matches("\\d{6}")) {
                    return fail(1856, "请设置6位数字密码");
                }
                user.policyHolder = new JsonObject();
                user.policyHolder.addProperty("email", email);
                user.policyHolder.addProperty("code", code);
                return ok();
            }
            case "/order/cancel": {
                Order order = orders.get(number(p.get("order_id")));
                if (order == null || order.user != user || !order.status.equals("created")) {
                    return fail(1, "订单不存在");
                }
                order.status = "cancelled";
                return ok();
            }
            // --- buying and assets: second auto-invest plans, branch banks, reserved phones, crowdfunding refunds,
            // plan restarts and redeems (the methods below answerBuyAndAssets) ---
            case "/fund/auto/invest/sms":
            case "/fund/auto/invest/paydate":
            case "/fund/bank/branch/city/list":
            case "/fund/bank/branch/list":
            case "/modify/reservephone/sms":
            case "/modify/reservephone/verify":
            case "/drawback/sms":
            case "/drawback/do":
            case "/account/upgrade/agree":
            case "/trusteeship/account/query":
            case "/trusteeship/recharge/query":
            case "/education/plan/restart":
            case "/pension/plan/start":
            case "/redeem/management":
            case "/portfolio/plan/asset/redeem":
            case "/portfolio/plan/auto/cont/invest/confirm":
            case "/user/continvest/active":
            case "/user/sign/contract":
            case "/fund/warnalert/click":
            case "/liquidate/product/discount":
                return answerBuyAndAssets(path, p, user);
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
                long[] earned = earnings(user, true);
                // each gain's title opens how it is counted (extra), with the figures
                stat.add(kv("last_day_interest", "昨日收益(元)", yuan(earned[0]), "昨日收益为昨日之前买入的资产按预期年化计的一日收益，共" + yuan(earned[0]) + "元"));
                stat.add(kv("total_interest", "累计收益(元)", yuan(earned[1] + earned[2]), "累计收益为在投资产的持仓收益" + yuan(earned[1])
                        + "元与已回款资产的收益" + yuan(earned[2]) + "元之和"));
                status.add("total_stat", stat);
                JsonArray statuses = new JsonArray();
                statuses.add(status);
                // the list of the category "normal": its total and gains; once assets were paid back, it leads to them
                JsonObject normal = new JsonObject();
                normal.addProperty("id", "normal");
                // 定期资产: all but funds and 随心宝, which have their own tiles
                String fixedTotal = yuan(assetTotal(user) - fundTotal(user) - channelTotal(user, "suixinbao"));
                JsonArray normalStat = new JsonArray();
                normalStat.add(keyValue("total_amount", "定期资产(元)", fixedTotal));
                earned = earnings(user, false);
                normalStat.add(kv("last_day_interest", "昨日收益(元)", yuan(earned[0]), "昨日收益为昨日之前买入的定期资产按预期年化计的一日收益，共" + yuan(earned[0]) + "元"));
                normalStat.add(kv("positions_revenue", "持仓收益(元)", yuan(earned[1]), "持仓收益为在投定期资产自买入至昨日的收益，共" + yuan(earned[1]) + "元"));
                normalStat.add(kv("total_interest", "累计收益(元)", yuan(earned[1] + earned[2]), "累计收益为持仓收益" + yuan(earned[1])
                        + "元与已回款定期资产的收益" + yuan(earned[2]) + "元之和"));
                normal.add("total_stat", normalStat);
                if (!user.paidBack.isEmpty()) {
                    normal.addProperty("total_payback_tip", "已回款资产" + user.paidBack.size() + "笔");
                }
                statuses.add(normal);
                r.add("status", statuses);
                JsonArray categories = new JsonArray();
                categories.add(withInterest(assetCategory("normal", "asset_list", "定期理财", fixedTotal),
                        earnings(user, false)[0]));
                if (channelTotal(user, "suixinbao") > 0) {
                    categories.add(withInterest(assetCategory("suixinbao", "", "随心宝", yuan(channelTotal(user, "suixinbao"))),
                            lastDayYield(user, "suixinbao")));
                }
                categories.add(assetCategory("balance_account", "", "余额账户", yuan(user.balance)));
                r.add("asset_categories", categories);
                JsonObject group = new JsonObject();
                group.addProperty("group_name", "定期理财");
                group.addProperty("group_type", "normal");
                JsonArray assets = new JsonArray();
                // funds and fund combinations have their own category, with the running auto-invest plans
                JsonArray funds = new JsonArray();
                for (Asset asset : user.assets) {
                    if (asset.channel.startsWith("portfolio_")) {
                        categories.add(planTile(asset));   // a plan asset has a tile of its own
                        continue;
                    }
                    if (!asset.channel.equals("suixinbao")) {   // 随心宝 has its own tile and page
                        (asset.channel.startsWith("fund") ? funds : assets).add(assetJson(asset));
                    }
                }
                group.add("assets", assets);
                JsonArray groups = new JsonArray();
                groups.add(group);
                if (funds.size() > 0) {
                    categories.add(withInterest(assetCategory("fund", "asset_list", "基金", yuan(fundTotal(user))),
                            lastDayYield(user, "fund")));
                    JsonObject fundGroup = new JsonObject();
                    fundGroup.addProperty("group_name", "基金");
                    fundGroup.addProperty("group_type", "fund");
                    fundGroup.add("assets", funds);
                    JsonArray plans = new JsonArray();
                    for (Order order : orders.values()) {
                        if (order.user == user && order.status.equals("plan")) {
                            JsonObject plan = new JsonObject();
                            plan.addProperty("name", orderTitle(order));
                            plan.addProperty("plan_id", order.id);
                            plan.addProperty("product_id", order.productId);
                            JsonArray info = new JsonArray();
                            info.add(keyValue("amount", "每期金额(元)", yuan(order.amount)));
                            info.add(keyValue("period", "扣款日", "每月" + order.planDay + "日"));
                            plan.add("info", info);
                            plans.add(plan);
                        }
                    }
                    fundGroup.add("autoinvest_plans", plans);
                    fundGroup.add("infos", stoppedPlansInfo(user));
                    groups.add(fundGroup);
                }
                // the pension plans' holdings (增值计划), which their redeem management lists, and the redeemed ones
                JsonArray pension = new JsonArray();
                int pensionPaid = 0;
                for (Asset asset : user.assets) {
                    if ("portfolio_pension".equals(asset.channel)) {
                        pension.add(assetJson(asset));
                    }
                }
                for (Asset asset : user.paidBack) {
                    pensionPaid += "portfolio_pension".equals(asset.channel) ? 1 : 0;
                }
                if (pension.size() > 0) {
                    JsonObject pensionGroup = new JsonObject();
                    pensionGroup.addProperty("group_name", "增值计划");
                    pensionGroup.addProperty("group_type", "pension_p2p");
                    pensionGroup.add("assets", pension);
                    groups.add(pensionGroup);
                    JsonObject pensionStatus = new JsonObject();
                    pensionStatus.addProperty("id", "pension_p2p");
                    JsonArray pensionStat = new JsonArray();
                    pensionStat.add(keyValue("total_amount", "增值计划资产(元)", yuan(channelTotal(user, "portfolio_pension"))));
                    pensionStatus.add("total_stat", pensionStat);
                    if (pensionPaid > 0) {
                        pensionStatus.addProperty("total_payback_tip", "已完成资产" + pensionPaid + "笔");
                    }
                    statuses.add(pensionStatus);
                }
                r.add("ongoing_assets_groups", groups);
                r.add("services", assetServices(user));
                r.addProperty("ts", System.currentTimeMillis());
                return r;
            }
            // --- the pages of the suixinbao, jiejiegao and deposit-plan (zanqianbao) assets, suixinbao redeem,
            // jiejiegao payback and the paid-back assets ---
            case "/asset/channel/stat": {
                String channel = p.getOrDefault("product_channel", "");
                JsonObject data = channel.equals("suixinbao") ? suixinbaoJson(user)
                        : channel.equals("jiejiegao") ? jiejiegaoJson(user)
                        : channel.equals("zanqianbao") ? zanqianbaoJson(user, assetOf(user, number(p.get("asset_id")))) : null;
                if (data == null) {
                    return fail(1, "资产不存在");
                }
                JsonObject r = ok();
                r.add("data", data);
                return r;
            }
            case "/suixinbao/redeem/valid":
            case "/suixinbao/redeem": {
                long held = channelTotal(user, "suixinbao");
                if (held == 0) {
                    return fail(1, "暂无可赎回金额");
                }
                if (path.endsWith("/valid")) {
                    JsonArray tips = new JsonArray();
                    JsonObject amount = keyValue("amount", "赎回金额(元)", "最多可赎回" + yuan(held) + "元");
                    amount.addProperty("extra", String.valueOf(held));
                    tips.add(amount);
                    tips.add(keyValue("account", "到账账户", "余额账户"));
                    tips.add(keyValue("rule", "赎回规则", "赎回金额即时到账余额账户"));
                    JsonObject r = ok();
                    r.addProperty("redeem_tips", tips.toString());
                    return r;
                }
                long amount = number(p.get("amount"));
                if (amount <= 0 || amount > held) {
                    return fail(1, "超过可赎回金额" + yuan(held) + "元");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                // the oldest buys are redeemed first, into the balance at once
                long left = amount;
                for (Asset asset : new ArrayList<>(user.assets)) {
                    if ("suixinbao".equals(asset.channel) && left > 0) {
                        long part = Math.min(left, asset.amount);
                        asset.amount -= part;
                        left -= part;
                        if (asset.amount == 0) {
                            user.assets.remove(asset);
                        }
                    }
                }
                user.balance += amount;
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("redeem", "赎回成功", yuan(amount) + "元"));
                steps.add(keyValue("arrive", "已到账余额账户", yuan(user.balance)));
                r.add("steps", steps);
                r.add("succeed_item", keyValue("redeem", "随心宝赎回", yuan(amount)));
                r.add("user", userJson(user));
                return r;
            }
            case "/asset/payback": {
                // a jiejiegao asset is paid back whole with its interest so far: to its card (next day) or the balance
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"jiejiegao".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(asset.date), today());
                asset.paidInterest = asset.amount * asset.annualRate * days / (10000L * 365);
                asset.paidBackDate = today().toString();
                user.assets.remove(asset);
                user.paidBack.add(asset);
                if (asset.card == null) {
                    user.balance += asset.amount + asset.paidInterest;
                }
                JsonObject r = ok();
                r.addProperty("payback_amount", asset.amount + asset.paidInterest);
                r.addProperty("bank_name", asset.card != null ? asset.card.bankName : "余额账户");
                if (asset.card != null) {
                    r.addProperty("bank_card_mask_number", asset.card.number.substring(asset.card.number.length() - 4));
                }
                r.addProperty("payback_apply_date", today().toString());
                r.addProperty("expect_payback_date", today().plusDays(asset.card != null ? 1 : 0).toString());
                return r;
            }
            case "/asset/payback/list": {
                // one group of the assets paid back, with their totals; none: an empty list
                JsonArray groups = new JsonArray();
                if (!user.paidBack.isEmpty()) {
                    long total = 0;
                    long interest = 0;
                    JsonArray assets = new JsonArray();
                    for (Asset asset : user.paidBack) {
                        total += asset.amount + asset.paidInterest;
                        interest += asset.paidInterest;
                        if ("zanqianbao".equals(asset.channel)) {
                            addDepositPayback(assets, asset, user);
                            continue;
                        }
                        JsonObject a = assetJson(asset);
                        a.addProperty("asset_type", "payback");
                        assets.add(a);
                    }
                    groups.add(paybackGroup("payback", "已回款资产", total, interest, assets));
                }
                // the redeemed pension holdings, apart
                JsonArray pensionPaid = new JsonArray();
                long pensionTotal = 0;
                for (Asset asset : user.paidBack) {
                    if ("portfolio_pension".equals(asset.channel)) {
                        pensionTotal += asset.amount;
                        JsonObject a = assetJson(asset);
                        a.addProperty("asset_type", "payback");
                        pensionPaid.add(a);
                    }
                }
                if (pensionPaid.size() > 0) {
                    groups.add(paybackGroup("pension_p2p", "增值计划已完成资产", pensionTotal, 0, pensionPaid));
                }
                JsonObject r = ok();
                r.add("payback_asset_groups", groups);
                return r;
            }
            case "/single/asset/detail": {
                long id = number(p.get("asset_id"));
                for (Asset asset : user.assets) {
                    if (asset.id == id) {
                        JsonObject r = ok();
                        r.add("asset_detail", "fund".equals(asset.channel) ? fundAssetJson(user, asset)
                                : "fund_combination".equals(asset.channel) ? combinationAssetJson(user, asset) : assetJson(asset));
                        addChangeCardAlert(r, user, asset);
                        if (asset.channel.startsWith("portfolio_") && !asset.autoContInvest && !r.has("alert")) {
                            // a portfolio asset not yet set to go on by itself (and no card to change first): the dialog
                            // that asks (confirmed at /portfolio/plan/auto/cont/invest/confirm)
                            JsonObject confirm = new JsonObject();
                            confirm.addProperty("title", "开启自动续投");
                            confirm.addProperty("content", asset.name + "到期后，本金和收益自动续投，无需手动操作");
                            confirm.addProperty("protocol", "《自动续投协议》");
                            confirm.addProperty("protocol_url", base + "/page/auto_cont_invest_protocol");
                            confirm.addProperty("button", "确认开启");
                            r.add("portfolio_plan_auto_cont_invest_confirm", confirm);
                        }
                        r.addProperty("ts", System.currentTimeMillis());
                        return r;
                    }
                }
                return paidBackDetail(user, id);
            }
            case "/fund/asset/daily/yield": {
                // one yield a day from the buy date to today, newest first, pages from 0; the tip sums them
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null) {
                    return fail(1, "资产不存在");
                }
                List<String> days = new ArrayList<>();
                java.time.LocalDate start = java.time.LocalDate.parse(asset.date);
                for (java.time.LocalDate d = today(); !d.isBefore(start); d = d.minusDays(1)) {
                    days.add(d.toString());
                }
                long size = Math.max(1, number(p.get("page_size")));
                long from = Math.max(0, number(p.get("page_no"))) * size;
                JsonArray yields = new JsonArray();
                for (int i = (int) from; i < days.size() && i < from + size; i++) {
                    yields.add(keyValue(days.get(i), days.get(i), "+" + yuan(dailyYield(asset))));
                }
                JsonObject r = ok();
                r.add("tip", keyValue("total", "累计收益(元)", yuan(dailyYield(asset) * days.size())));
                r.add("yields", yields);
                return r;
            }
            case "/single/asset/dividends/list": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"fund".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                JsonArray list = new JsonArray();
                for (String mode : new String[]{"cash", "reinvest"}) {
                    JsonObject item = keyValue(mode, dividendName(mode), mode.equals("cash") ? "分红转入回款账户" : "分红转为基金份额");
                    item.addProperty("extra", mode.equals(asset.dividend) ? "1" : "0");
                    list.add(item);
                }
                JsonObject r = ok();
                r.add("dividends_list", list);
                r.add("expected_process", keyValue("process", "修改后[T+1]日生效", ""));
                return r;
            }
            case "/single/asset/dividends": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"fund".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                if (!"cash".equals(p.get("dividends_id")) && !"reinvest".equals(p.get("dividends_id"))) {
                    return fail(1, "分红方式不存在");
                }
                // the mode is the card's: all the fund's shares on that card take it
                for (Asset share : user.assets) {
                    if (share.productId == asset.productId && share.card == asset.card) {
                        share.dividend = p.get("dividends_id");
                    }
                }
                JsonObject r = ok();
                JsonObject dividend = keyValue(String.valueOf(asset.id), "分红方式", dividendName(asset.dividend));
                dividend.addProperty("extra", "1");
                r.add("share_dividends", dividend);
                r.add("share_dividends_list", dividendsPerCard(user, asset));
                return r;
            }
            case "/portfolio/valid/transfer": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"fund_combination".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                if (asset.transferredAt != null) {
                    return fail(1, "组合已调仓，当前无需调仓");
                }
                JsonObject info = new JsonObject();
                info.add("current_status", combinationStatus(asset, false));
                info.add("target_status", combinationStatus(asset, true));
                JsonArray tips = new JsonArray();
                tips.add(keyValue("portion", "调仓金额(元)", yuan(asset.amount)));
                tips.add(keyValue("current_status", "当前配置", ""));
                tips.add(keyValue("target_status", "调仓后配置", ""));
                info.add("tips", tips);
                JsonObject r = ok();
                r.add("transfer_info", info);
                return r;
            }
            case "/portfolio/transfer/do": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"fund_combination".equals(asset.channel) || asset.transferredAt != null) {
                    return fail(1, "当前无需调仓");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                asset.transferredAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("transfer", "调仓申请已提交", asset.name + " " + yuan(asset.amount) + "元"));
                steps.add(keyValue("confirm", "预计T+2日完成调仓", ""));
                r.add("fund_steps", steps);
                return r;
            }
            case "/portfolio/transfer/records": {
                // the combination's one rebalance: each fund from its weight to its target weight
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"fund_combination".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                JsonArray records = new JsonArray();
                if (asset.transferredAt != null && number(p.get("page_no")) == 0) {
                    JsonArray status = new JsonArray();
                    for (JsonElement e : products.get(asset.productId).getAsJsonArray("combination")) {
                        JsonObject fund = e.getAsJsonObject();
                        JsonObject from = keyValue("from", fund.get("name").getAsString(), "[" + fund.get("weight").getAsInt() + "%]");
                        from.addProperty("extra", "B");
                        JsonObject to = keyValue("to", fund.get("name").getAsString(), "[" + fund.get("target_weight").getAsInt() + "%]");
                        to.addProperty("extra", "G");
                        JsonArray record = new JsonArray();
                        record.add(from);
                        record.add(to);
                        JsonObject item = new JsonObject();
                        item.add("record", record);
                        status.add(item);
                    }
                    JsonObject entry = new JsonObject();
                    entry.addProperty("time", asset.transferredAt);
                    entry.add("status", status);
                    records.add(entry);
                }
                JsonObject r = ok();
                r.add("records", records);
                return r;
            }
            case "/portfolio/redeem/valid": {
                // a fund combination is redeemed by a whole percent of the holding
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"fund_combination".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                JsonArray tips = new JsonArray();
                tips.add(keyValue("redeem_portion", "赎回比例(%)", "请输入1-100的整数"));
                JsonObject amount = keyValue("redeem_amount", "约合%s元", String.valueOf(asset.amount));
                amount.addProperty("extra", "100");
                tips.add(amount);
                tips.add(keyValue("redeem_card", "回款账户", asset.card != null
                        ? cardName(asset.card) : "余额账户"));
                tips.add(keyValue("redeem_date", "预计[T+3]日到账", ""));
                JsonObject r = ok();
                r.addProperty("redeem_tips", tips.toString());
                r.addProperty("disclaimer", "组合内各基金按比例赎回");
                return redeemPage(r, asset);
            }
            case "/portfolio/redeem/alert":
            case "/portfolio/redeem": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                long portion = number(p.get("portion"));
                if (asset == null || !"fund_combination".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                if (portion < 1 || portion > 100) {
                    return fail(1, "赎回比例须为1-100");
                }
                if (path.endsWith("/alert")) {
                    return ok();
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                long amount = asset.amount * portion / 100;
                asset.amount -= amount;
                if (asset.amount == 0) {
                    user.assets.remove(asset);
                }
                if (asset.card == null) {
                    user.balance += amount;
                }
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("redeem", "赎回申请已提交", portion + "%，约" + yuan(amount) + "元"));
                steps.add(keyValue("arrive", "预计T+3日到账", asset.card != null ? asset.card.bankName : "余额账户"));
                r.add("fund_steps", steps);
                return r;
            }
            case "/fund/redeem/valid": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !"fund".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                JsonArray tips = new JsonArray();
                JsonObject amount = keyValue("redeem_amount", "赎回金额", "最多可赎回" + yuan(asset.amount) + "元");
                amount.addProperty("extra", String.valueOf(asset.amount));
                tips.add(amount);
                tips.add(keyValue("redeem_card", "回款账户", asset.card != null
                        ? cardName(asset.card) : "余额账户"));
                tips.add(keyValue("redeem_date", asset.card != null ? "预计[T+1]日到账" : "赎回后即时到账", ""));
                JsonObject r = ok();
                r.addProperty("redeem_tips", tips.toString());
                r.addProperty("disclaimer", "赎回按申请当日净值计算");
                return redeemPage(r, asset);
            }
            case "/fund/redeem/alert":
            case "/fund/redeem": {
                Asset asset = assetOf(user, number(p.get("asset_id")));
                long amount = number(p.get("amount"));
                if (asset == null || !"fund".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                if (amount <= 0 || amount > asset.amount) {
                    return fail(1, "超过可赎回金额" + yuan(asset.amount) + "元");
                }
                if (path.endsWith("/alert")) {
                    return ok();
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                // the shares leave the asset; without a card the money comes back to the balance at once
                asset.amount -= amount;
                if (asset.amount == 0) {
                    user.assets.remove(asset);
                }
                if (asset.card == null) {
                    user.balance += amount;
                }
                JsonObject r = ok();
                JsonArray steps = new JsonArray();
                steps.add(keyValue("redeem", "赎回申请已提交", yuan(amount) + "元"));
                steps.add(keyValue("arrive", asset.card != null ? "预计T+1日到账" : "已到账余额账户", asset.card != null
                        ? cardName(asset.card) : yuan(user.balance)));
                r.add("fund_steps", steps);
                r.add("user", userJson(user));
                return r;
            }
            case "/liquidate/start":
            case "/liquidate/check":
            case "/liquidate/confirm":
            case "/liquidate/cancel": {
                // liquidating sells the asset on at its amount less the product's fee (liquidate_fee_rate, 1/10000):
                // start and check(confirm) need it not liquidating, cancel and check(cancel) need it liquidating;
                // confirm and cancel want the trade password (code 40003 when it is wrong), or confirm the bank's page sent
                Asset asset = ownAsset(user, p);
                if (asset == null || asset.liquidateFeeRate < 0) {
                    return fail(1, "该资产不可变现");
                }
                boolean cancel = path.equals("/liquidate/cancel") || "cancel".equals(p.get("target"));
                if (asset.liquidating != cancel) {
                    return fail(1, cancel ? "该资产未在变现中" : "该资产已在变现中");
                }
                long fee = asset.amount * asset.liquidateFeeRate / 10000;
                JsonObject r = ok();
                if (path.equals("/liquidate/start")) {
                    long held = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(asset.date), today());
                    JsonArray info = new JsonArray();
                    info.add(keyValue("current_asset", "当前资产(元)", yuan(asset.amount)));
                    info.add(keyValue("annual_rate", "预期年化", yuan(asset.annualRate) + "%"));
                    info.add(keyValue("remain_days", "剩余天数", String.valueOf(Math.max(0, asset.duration - held))));
                    info.add(kv("default_rate", "转让年化(%)", String.valueOf(asset.annualRate), "按原年化转让"));
                    info.add(kv("liquidate_amount", "变现金额(元)", yuan(asset.amount), "全部转让"));
                    info.add(keyValue("actual_amount", "预计到账(元)", yuan(asset.amount - fee)));
                    info.add(keyValue("fee", "手续费(元)", yuan(fee)));
                    JsonObject start = new JsonObject();
                    start.add("info", info);
                    start.addProperty("min_rate", asset.annualRate);
                    start.addProperty("max_rate", asset.annualRate);
                    r.add("liquidate_start_info", start);
                } else if (path.equals("/liquidate/check")) {
                    // once the bank's trade password is set, it is given on the bank's page (not to cancel)
                    r.addProperty("need_trusteeship", bankPassword(user) && !cancel);
                    if (bankPassword(user) && !cancel) {
                        r.addProperty("trusteeship_url", passwordPage(user, "liquidate"));
                    }
                } else {
                    if ((cancel || !user.passwordPagesSent.contains("liquidate"))
                            && (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password")))) {
                        return fail(40003, "交易密码错误");
                    }
                    asset.liquidating = !cancel;
                    asset.liquidateFee = cancel ? 0 : fee;
                    r.add("liquidate_result", keyValue("liquidate", cancel ? "已取消变现" : "变现申请已提交",
                            cancel ? asset.name + "继续持有" : "预计到账" + yuan(asset.amount - fee) + "元"));
                }
                return r;
            }
            case "/user/valid/appointment": {
                // without an appointment: its form (the longest duration, an amount up to the balance, the lowest
                // annual rate, all in the units the app's rulers read: cents and 1/100 %); with one: it, and the
                // transfer products on sale that meet it
                JsonObject r = ok();
                JsonArray tips = new JsonArray();
                if (user.appointment == null) {
                    JsonObject duration = new JsonObject();
                    JsonArray options = new JsonArray();
                    for (String days : new String[]{"30", "90", "180"}) {
                        options.add(kv(days, days, "期限不超过" + days + "天的转让资产", "天"));
                    }
                    duration.add("options", options);
                    duration.addProperty("tip", "最长期限");
                    duration.addProperty("default_id", "90");
                    JsonObject info = new JsonObject();
                    info.add("duration", duration);
                    info.add("amount", kv("预约金额(元)", "10000," + Math.max(10000, user.balance), "10000", "10000"));
                    info.add("rate", kv("最低年化(%)", "400,800", "10", "500"));
                    tips.add(keyValue("remain_amount", "可用余额[" + yuan(user.balance) + "]元", "充值"));
                    tips.add(keyValue("tip", "转让资产上架时，按预约从余额自动投标", ""));
                    info.add("tips", tips);
                    JsonObject protocol = new JsonObject();
                    protocol.addProperty("is_selected", true);
                    protocol.addProperty("protocol_content", "我已阅读并同意[《预约出借协议》]");
                    protocol.addProperty("contract_url", base + "/page/protocol_appointment");
                    info.add("protocol_entity", protocol);
                    r.add("appointment_info", info);
                } else {
                    JsonArray matched = new JsonArray();
                    for (JsonObject product : products.values()) {
                        if (product.get("channel").getAsString().equals("liquidate") && product.get("can_sell").getAsBoolean()
                                && product.get("duration").getAsLong() <= user.appointment[0]
                                && product.get("annual_rate").getAsLong() >= user.appointment[2]) {
                            matched.add(product);
                        }
                    }
                    tips.add(keyValue("success_item", "已预约" + yuan(user.appointment[1]) + "元",
                            "期限不超过" + user.appointment[0] + "天，年化不低于" + yuan(user.appointment[2]) + "%"));
                    tips.add(keyValue("condition", "符合预约的转让资产" + matched.size() + "个", ""));
                    JsonObject current = new JsonObject();
                    current.add("products", matched);
                    current.add("tips", tips);
                    current.add("cancel_info", kv("cancel", "确定取消预约？", "取消预约", "再想想"));
                    r.add("current_appointment", current);
                }
                return r;
            }
            case "/user/check/appointment":
            case "/user/set/appointment":
            case "/user/cancel/appointment": {
                // set: one appointment at a time, 100 yuan up to the balance, a duration and rate of the form;
                // cancel: an appointment must be there; set and cancel want the trade password (40003), or set the bank's page sent
                boolean cancel = path.equals("/user/cancel/appointment") || "cancel".equals(p.get("target"));
                long amount = number(p.get("amount"));
                if (cancel ? user.appointment == null : user.appointment != null) {
                    return fail(1, cancel ? "您没有预约" : "您已有一个预约");
                }
                if (!cancel && (amount < 10000 || amount > user.balance)) {
                    return fail(1, amount < 10000 ? "预约金额不能低于100元" : "可用余额不足，请先充值");
                }
                if (path.equals("/user/check/appointment")) {
                    // once the bank's trade password is set, it is given on the bank's page (not to cancel)
                    JsonObject r = ok();
                    r.addProperty("need_trusteeship", bankPassword(user) && !cancel);
                    if (bankPassword(user) && !cancel) {
                        r.addProperty("trusteeship_url", passwordPage(user, "appointment"));
                    }
                    return r;
                }
                if ((cancel || !user.passwordPagesSent.contains("appointment"))
                        && (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password")))) {
                    return fail(40003, "交易密码错误");
                }
                JsonObject r = ok();
                if (cancel) {
                    user.appointment = null;
                    return r;
                }
                long days = number(p.get("duration"));
                long rate = number(p.get("rate"));
                if (days != 30 && days != 90 && days != 180 || rate < 400 || rate > 800) {
                    return fail(1, "预约条件有误");
                }
                user.appointment = new long[]{days, amount, rate};
                JsonArray steps = new JsonArray();
                steps.add(keyValue("appointment", "预约成功", yuan(amount) + "元"));
                steps.add(keyValue("condition", "期限不超过" + days + "天，年化不低于" + yuan(rate) + "%", ""));
                r.add("steps", steps);
                JsonArray actions = new JsonArray();
                actions.add(keyValue("appointment", "查看预约", ""));
                actions.add(keyValue("assets", "返回资产", ""));
                r.add("actions", actions);
                return r;
            }
            case "/pension/plan/detail":
            case "/house/plan/detail":
            case "/pension/plan/pause":
            case "/house/plan/pause":
            case "/pension/plan/restart":
            case "/house/plan/restart":
            case "/pension/plan/date/modify":
            case "/house/plan/date/modify": {
                // a pension / house plan: its monthly amount and day (1-28), paused or running; pausing, restarting
                // and moving the day want the trade password; a paused plan can't be paused again nor a running one
                // restarted
                long planId = number(first(p, "portfolio_pension_id", "portfolio_house_id"));
                Long monthly = user.portfolioPlans.get(planId);
                if (monthly == null) {
                    return fail(1, "计划不存在");
                }
                boolean paused = user.pausedPlans.contains(planId);
                if (!path.endsWith("/detail")) {
                    if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                        return fail(1, "交易密码错误");
                    }
                    if (path.endsWith("/pause") || path.endsWith("/restart")) {
                        if (paused == path.endsWith("/pause")) {
                            return fail(1, paused ? "计划已暂停" : "计划进行中");
                        }
                        if (paused) {
                            user.pausedPlans.remove(planId);
                        } else {
                            user.pausedPlans.add(planId);
                        }
                    } else {
                        long day = number(p.get("date"));
                        if (day < 1 || day > 28) {
                            return fail(1, "请选择每月投资日期");
                        }
                        user.planDays.put(planId, (int) day);
                    }
                    return ok();
                }
                int day = user.planDays.getOrDefault(planId, 8);
                JsonObject r = ok();
                JsonArray plans = new JsonArray();
                plans.add(keyValue("monthly", "每月投入", yuan(monthly) + "元"));
                plans.add(kv("pay_date", "每月投资日期", "每月" + day + "日", "1"));
                plans.add(keyValue("status", "计划状态", paused ? "已暂停" : "进行中"));
                r.add("plans", plans);
                JsonArray targets = new JsonArray();
                targets.add(keyValue("target", path.startsWith("/house") ? "购房目标" : "养老目标", "每月投入" + yuan(monthly) + "元"));
                r.add("targets", targets);
                JsonArray dates = new JsonArray();
                for (int d = 1; d <= 28; d++) {
                    JsonObject date = kv(String.valueOf(d), "每月" + d + "日", "每月" + d + "日", d == day ? "1" : "0");
                    date.addProperty("unit", String.valueOf(d));
                    dates.add(date);
                }
                JsonObject payDates = new JsonObject();
                payDates.addProperty("desc", "每月投资日期");
                payDates.addProperty("tip", "修改后下月起按新日期投入");
                payDates.add("dates", dates);
                r.add("pay_dates", payDates);
                JsonArray actions = new JsonArray();
                if (paused) {
                    r.addProperty("warn", "计划已暂停，暂停期间不再按月投入");
                    actions.add(kv("restart", "", "继续投资计划", "恢复后按月投入"));
                } else {
                    actions.add(kv("end", "", "暂停计划", ""));
                    actions.add(kv("modify", "", "修改计划", ""));
                }
                r.add("actions", actions);
                return r;
            }
            case "/education/plan/transfer/start":
            case "/education/plan/transfer/submit":
            case "/education/plan/transfer/detail": {
                // an education plan's one transfer: each fund from its share of the asset to its share after the
                // transfer (the product's fund_mix); start and submit only before it, detail only after
                Asset asset = ownAsset(user, p);
                JsonObject product = asset == null ? null : products.get(asset.productId);
                if (product == null || !product.has("fund_mix")) {
                    return fail(1, "资产不存在");
                }
                boolean asked = asset.transferOrderId != 0;
                if (asked != path.endsWith("/detail") || asked && number(p.get("order_id")) != asset.transferOrderId) {
                    return fail(1, asked ? "调仓已提交" : "调仓记录不存在");
                }
                long moved = 0;
                JsonArray details = new JsonArray();
                details.add(kv("tip", "基金", "调仓前", "调仓后"));
                for (JsonElement element : product.getAsJsonArray("fund_mix")) {
                    JsonObject fund = element.getAsJsonObject();
                    long before = asset.amount * fund.get("percent").getAsLong() / 100;
                    long after = asset.amount * fund.get("after_transfer").getAsLong() / 100;
                    moved += Math.max(0, after - before);
                    JsonObject row = kv("fund", fund.get("name").getAsString(), yuan(before) + "元(" + fund.get("percent") + "%)",
                            yuan(after) + "元(" + fund.get("after_transfer") + "%)");
                    row.addProperty("unit", after > before ? "1" : after == before ? "2" : "3");
                    details.add(row);
                }
                if (path.endsWith("/submit")) {
                    Order order = newOrder(user, "portfolio_transfer", asset.productId, moved, null);
                    order.status = "confirming";
                    asset.transferOrderId = order.id;
                    JsonObject r = ok();
                    r.addProperty("return_message", "调仓申请已提交，调仓金额" + yuan(moved) + "元");
                    return r;
                }
                JsonArray tips = new JsonArray();
                tips.add(keyValue("info", "调仓金额[" + yuan(moved) + "]元", ""));
                tips.add(keyValue("transfer_fee", "调仓手续费[0.00]元", ""));
                tips.add(keyValue("finish_time", asked ? "调仓确认中，预计2个交易日完成" : "提交后预计2个交易日完成", ""));
                tips.add(keyValue("transfer_statement", "调仓说明", "随子女年龄增长，降低股票基金占比"));
                if (!asked) {
                    tips.add(keyValue("transfer", "确认调仓", ""));
                }
                JsonObject info = new JsonObject();
                info.addProperty("asset_id", asset.id);
                info.add("transfer_details", details);
                info.add("transfer_tips", tips);
                JsonObject r = ok();
                r.add("transfer_info", info);
                return r;
            }
            case "/portfolio/order/history": {
                // a portfolio asset's buys and its transfer, newest first, pages from 1; order_type narrows to one kind
                Asset asset = ownAsset(user, p);
                if (asset == null) {
                    return fail(1, "资产不存在");
                }
                String type = p.get("order_type");
                List<Order> list = new ArrayList<>();
                for (Order order : orders.values()) {
                    if (order.user == user && order.productId == asset.productId
                            && (order.kind.equals("buy") && order.status.equals("paid") || order.id == asset.transferOrderId)
                            && (type == null || type.equals(order.id == asset.transferOrderId ? "portfolio_transfer" : "buy"))) {
                        list.add(order);
                    }
                }
                list.sort((x, y) -> Long.compare(y.id, x.id));
                long size = Math.max(1, number(p.get("page_size")));
                long from = (Math.max(1, number(p.get("page_no"))) - 1) * size;
                JsonArray infos = new JsonArray();
                for (int i = (int) from; i < list.size() && i < from + size; i++) {
                    Order order = list.get(i);
                    boolean transfer = order.id == asset.transferOrderId;
                    JsonObject o = new JsonObject();
                    o.addProperty("order_id", order.id);
                    o.addProperty("amount", order.amount);
                    o.addProperty("order_type", transfer ? "portfolio_transfer" : "buy");
                    o.addProperty("order_description", transfer ? "调仓" : "买入");
                    o.addProperty("product_name", asset.name);
                    o.addProperty("amount_description", yuan(order.amount) + "元");
                    o.addProperty("status", transfer ? 120 : 210);
                    o.addProperty("description", transfer ? "确认中" : "交易成功");
                    o.addProperty("create_at", order.at);
                    infos.add(o);
                }
                JsonObject r = ok();
                r.addProperty("total_count", list.size());
                r.add("order_infos", infos);
                return r;
            }
            case "/product/list/for/cont/invest":
            case "/cont/invest/detail":
            case "/cont/invest/check":
            case "/cont/invest/create":
            case "/cont/invest/update":
            case "/cont/invest/cancel": {
                // continue-invest: at maturity a fixed-term asset's principal and interest (type 1) or its principal
                // (type 2) go on into a monthly-interest product (channel yuexitong), paid back on a day of its list;
                // one plan per asset; create, update and cancel want the trade password (code 40003 when wrong), except
                // the create from a buy's result page, and a create or update after the bank's page was sent
                Asset asset = ownAsset(user, p);
                for (Asset held : user.assets) {
                    if (asset == null && held.contInvestId != 0 && held.contInvestId == number(p.get("cont_invest_id"))) {
                        asset = held;
                    }
                }
                if (asset == null || !"normal".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                long interest = asset.amount * asset.annualRate * asset.duration / (10000L * 365);
                JsonObject r = ok();
                if (path.equals("/cont/invest/detail")) {
                    if (asset.contInvestId == 0) {
                        return fail(1, "未设置本息续投");
                    }
                    JsonObject product = products.get(asset.contProductId);
                    JsonArray tips = new JsonArray();
                    tips.add(keyValue("product", "续投产品", product.get("name").getAsString() + " " + product.get("annual_rate_str").getAsString()));
                    tips.add(keyValue("amount", "续投金额", yuan(asset.contAmount) + "元"));
                    tips.add(keyValue("payback_day", "回款日", "每月" + asset.contDay + "日"));
                    JsonObject current = new JsonObject();
                    current.addProperty("title", asset.name + "到期后本息续投");
                    current.add("tips", tips);
                    r.add("current_cont_invest", current);
                    return r;
                }
                if (path.equals("/product/list/for/cont/invest")) {
                    JsonArray choices = new JsonArray();
                    for (JsonObject product : products.values()) {
                        if ("yuexitong".equals(product.get("channel").getAsString()) && product.get("can_sell").getAsBoolean()) {
                            choices.add(product);
                        }
                    }
                    JsonArray types = new JsonArray();
                    String[][] kinds = {{"1", "本息续投", String.valueOf(asset.amount + interest)}, {"2", "本金续投", String.valueOf(asset.amount)}};
                    for (String[] kind : kinds) {
                        JsonObject type = new JsonObject();
                        type.addProperty("type_id", Long.parseLong(kind[0]));
                        type.addProperty("type_name", kind[1]);
                        type.addProperty("amount", Long.parseLong(kind[2]));
                        type.addProperty("type_desc", "到期" + yuan(Long.parseLong(kind[2])) + "元继续投资");
                        types.add(type);
                    }
                    r.addProperty("title", "本息续投");
                    r.addProperty("cont_invest_tip", asset.name + "到期后自动续投，无需手动购买");
                    r.addProperty("products_title", "选择续投产品");
                    r.add("products", choices);
                    r.add("cont_invest_types", types);
                    r.addProperty("last_selected_type_id", asset.contInvestId != 0 && asset.contAmount == asset.amount ? 2 : 1);
                    JsonArray buttons = new JsonArray();
                    buttons.add(keyValue("confirm", "确认续投", ""));
                    r.add("buttons", buttons);
                    return r;
                }
                String target = path.equals("/cont/invest/check") ? String.valueOf(p.get("target")) : path.substring("/cont/invest/".length());
                if ((asset.contInvestId != 0) == target.equals("create")) {
                    return fail(1, asset.contInvestId != 0 ? "已设置本息续投" : "未设置本息续投");
                }
                JsonObject product = products.get(number(p.get("product_id")));
                long amount = number(p.get("amount"));
                if (!target.equals("cancel")) {
                    if (product == null || !"yuexitong".equals(product.get("channel").getAsString())) {
                        return fail(1, "请选择续投产品");
                    }
                    if (amount != asset.amount && amount != asset.amount + interest) {
                        return fail(1, "续投金额有误");
                    }
                }
                if (path.equals("/cont/invest/check")) {
                    // once the bank's trade password is set, it is given on the bank's page (not to cancel)
                    r.addProperty("need_trusteeship", bankPassword(user) && !target.equals("cancel"));
                    if (bankPassword(user) && !target.equals("cancel")) {
                        r.addProperty("trusteeship_url", passwordPage(user, "cont_invest"));
                    }
                    return r;
                }
                // the buy's result page sets it up for the asset just paid for, without the password again (and on
                // the product's default payback day)
                boolean justBought = "pay_success".equals(p.get("from")) && asset == user.assets.get(user.assets.size() - 1);
                boolean bankPage = !target.equals("cancel") && user.passwordPagesSent.contains("cont_invest");
                if (!justBought && !bankPage && (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password")))) {
                    return fail(40003, "交易密码错误");
                }
                if (target.equals("cancel")) {
                    asset.contInvestId = 0;
                    return r;
                }
                JsonObject days = product.getAsJsonObject("yuexitong_payback_info").getAsJsonArray("info").get(0).getAsJsonObject();
                String day = justBought ? p.getOrDefault("payback_day", days.get("extra").getAsString()) : p.get("payback_day");
                if (!("," + days.get("value").getAsString() + ",").contains("," + day + ",")) {
                    return fail(1, "请选择回款日");
                }
                asset.contInvestId = asset.contInvestId != 0 ? asset.contInvestId : nextId++;
                asset.contAmount = amount;
                asset.contProductId = product.get("product_id").getAsLong();
                asset.contDay = day;
                JsonObject plan = new JsonObject();
                plan.addProperty("cont_invest_id", asset.contInvestId);
                plan.addProperty("amount", amount);
                plan.addProperty("product_id", asset.contProductId);
                plan.addProperty("name", product.get("name").getAsString());
                plan.addProperty("payback_day", asset.contDay);
                plan.addProperty("annual_rate_str", product.get("annual_rate_str").getAsString());
                JsonArray steps = new JsonArray();
                steps.add(keyValue("due", asset.name + "到期", yuan(amount) + "元转入" + product.get("name").getAsString()));
                steps.add(keyValue("payback", "每月" + asset.contDay + "日", "按月回款利息"));
                plan.add("steps", steps);
                r.add("cont_invest", plan);
                return r;
            }
            case "/fetch/payback/account": {
                // the accounts an asset can pay back to, the chosen one with extra "1"; not while it is liquidating
                Asset asset = ownAsset(user, p);
                if (asset == null) {
                    return fail(1, "资产不存在");
                }
                JsonArray accounts = new JsonArray();
                accounts.add(kv("virtual_account", "余额账户", "回款至余额，可随时提现", asset.payback.equals("virtual_account") ? "1" : "0"));
                accounts.add(kv("bank_card", paybackCardName(asset), "回款至银行卡", asset.payback.equals("bank_card") ? "1" : "0"));
                JsonArray tips = new JsonArray();
                tips.add(kv("choose_tip", "", "请选择到期回款的账户", ""));
                tips.add(kv("rule", "", asset.liquidating ? "变现中的资产不可修改回款账户" : "修改后本资产到期回款至所选账户",
                        asset.liquidating ? "1" : "0"));
                JsonObject info = new JsonObject();
                info.add("accounts", accounts);
                info.add("tips", tips);
                JsonObject r = ok();
                r.add("payback_account_info", info);
                return r;
            }
            case "/asset/set/payback/account": {
                Asset asset = ownAsset(user, p);
                if (asset == null) {
                    return fail(1, "资产不存在");
                }
                if (asset.liquidating) {
                    return fail(1, "变现中的资产不可修改回款账户");
                }
                if (!"virtual_account".equals(p.get("account")) && !"bank_card".equals(p.get("account"))) {
                    return fail(1, "请选择回款账户");
                }
                asset.payback = p.get("account");
                JsonObject r = ok();
                r.addProperty("return_message", "回款账户已修改为" + (asset.payback.equals("bank_card") ? paybackCardName(asset) : "余额账户"));
                return r;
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
                    // an education plan paid by the card can't take its month: it stops until restarted
                    for (Asset asset : user.assets) {
                        if ("portfolio_education".equals(asset.channel) && asset.card == card) {
                            user.pausedPlans.add(asset.planId);
                        }
                    }
                    r.addProperty("tip", cardName(card) + "已解绑");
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
                    // a fund buy's page leads to the share it holds (that fund on that card)
                    for (Asset held : user.assets) {
                        if (order.kind.equals("buy") && held.channel.equals("fund") && held.productId == order.productId && held.card == order.card) {
                            o.addProperty("detail_url", base + "/page/fund_order_" + order.id + "?asset_id=" + held.id);
                        }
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
                // the red points of the assets tab, each good for a week: the continue-invest plans set and the fund
                // combinations moved to their weights (a newer event, a higher notify_id)
                long week = System.currentTimeMillis() + 7 * 86400000L;
                JsonArray points = new JsonArray();
                for (Asset asset : user.assets) {
                    if (asset.contInvestId > 0) {
                        points.add(redPoint(asset.contInvestId, "cont_invest", asset.name + "到期续投已设置", week));
                    }
                    if (asset.transferredAt != null) {
                        points.add(redPoint(asset.id, "fund_combination_transfer", asset.name + "调仓已确认", week));
                    }
                }
                JsonObject r = ok();
                r.add("points", points);
                return r;
            }
            case "/user/notifications": {
                // the messages after the one the app last had (notification_id), the newest first
                long read = number(p.get("notification_id"));
                addEventMessages(user);
                JsonArray list = new JsonArray();
                for (JsonObject message : user.messages) {
                    if (read != 0 && message.get("notification_id").getAsLong() == read) {
                        message.addProperty("read", true);
                    }
                    if (message.get("notification_id").getAsLong() > read) {
                        list.add(message);
                    }
                }
                List<JsonElement> newestFirst = new ArrayList<>();
                list.forEach(newestFirst::add);
                newestFirst.sort(java.util.Comparator.comparingLong(m -> -m.getAsJsonObject().get("notification_id").getAsLong()));
                list = new JsonArray();
                newestFirst.forEach(list::add);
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
                // the reply comes after the question
                reply.addProperty("created_at", mine.get("created_at").getAsLong() + 1);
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
                    // when (HH:mm, daily) and what the phone reminds of, and the tab its notification opens
                    JsonArray values = new JsonArray(), descs = new JsonArray();
                    switch (reminder.getKey()) {
                        case "payback":
                            values.add("09:00");
                            descs.add(user.assets.isEmpty() ? "出借后回款当日提醒您" : "您有" + user.assets.size() + "笔出借，回款到账请查收");
                            item.addProperty("target", "assets");
                            break;
                        case "new_product":
                            values.add("10:00");
                            descs.add(homeNotification(null).get("id").getAsString());
                            item.addProperty("target", "productlist");
                            break;
                        case "checkin":
                            values.add("21:00");
                            descs.add("今天还没签到哦");
                            item.addProperty("target", "home");
                            break;
                        default:
                            values.add("20:00");
                            descs.add("今晚的活动开始了");
                            item.addProperty("target", "home");
                            break;
                    }
                    item.add("values", values);
                    item.add("descs", descs);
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

    /** The address of the bank's page of this kind ("open", or a query type such as "cgb_init_passwd") for the user. */
    private String depositoryPage(User user, String kind) {
        if (user.depositoryToken == null) {
            user.depositoryToken = hex(8);
        }
        return base + "/depository/" + kind + "?token=" + user.depositoryToken;
    }

    /** The bank's page taking the trade password for a step of this kind: until its form is sent, the step wants the password. */
    private String passwordPage(User user, String kind) {
        user.passwordPagesSent.remove(kind);
        return depositoryPage(user, kind);
    }

    /** The user set the trade password of the depository account on the bank's page (TrusteeshipPwdMngActivity's). */
    private static boolean bankPassword(User user) {
        return user.passwordPagesSent.contains("cgb_init_passwd");
    }

    /** The form of a bank page (see depositoryPage) sent: the "open" page opens the user's account. False if the page is unknown. */
    public static synchronized boolean depositoryPageSent(String path, String token) {
        for (User user : instance.users.values()) {
            if (token != null && token.equals(user.depositoryToken)) {
                if (path.equals("/depository/open")) {
                    user.depository = true;
                    user.cards.forEach(card -> card.depository = true);
                }
                if (path.equals("/depository/cgb_update_mobile")) {
                    instance.changeReservedPhone(user);
                }
                if (user.depository) {
                    user.passwordPagesSent.add(path.substring("/depository/".length()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The back-to-app links of a stand-in web page (WebPages shows them): each a label and what follows
     * "callback=", from the page's path and address, the user of the session and the stand-in's products, lessons and share.
     */
    public static synchronized List<String[]> pageLinks(String path, Map<String, String> query, String session) {
        List<String[]> links = new ArrayList<>();
        User user = instance.sessions.get(session);
        String page = path.startsWith("/page/") ? path.substring("/page/".length()) : "";
        long id = number(page.matches(".*_\\d+") ? page.substring(page.lastIndexOf('_') + 1) : query.get("product_id"));
        JsonObject product = instance.products.get(id);
        java.util.function.Function<String, String> enc = s -> {
            try {
                return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        };
        switch (page.replaceAll("_\\d+$", "")) {
            case "risk_test":
                // where the test goes back to: the reassessment, the fund list, or the screen that opened it
                if (java.util.Arrays.asList("fund_reassess", "risk_test_end", "finish").contains(query.get("next"))) {
                    links.add(new String[]{"完成测评", query.get("next")});
                }
                break;
            case "what_is_auto_invest":
                if (product != null && "fund".equals(product.get("channel").getAsString())) {
                    links.add(new String[]{"定投" + product.get("name").getAsString(), "auto_invest&product_id=" + id});
                }
                break;
            case "fund_subject":
                if (product != null) {
                    links.add(new String[]{product.get("name").getAsString(), "fundsubject&subject_id=" + id});
                }
                break;
            case "product":
                if (product == null) {
                    break;
                }
                if (product.get("can_sell").getAsBoolean()) {
                    links.add(new String[]{"立即购买", "buy_product&product_id=" + id});
                }
                links.add(new String[]{"产品详情", "productdetail&no_action=1&product_id=" + id});
                if ("fund".equals(product.get("channel").getAsString())) {
                    // a fund, as a part of the pension plans: its analysis
                    links.add(new String[]{"基金分析", "productdetail&context=pension_subproduct&product_id=" + id});
                }
                links.add(new String[]{"关注", "tracking&trackingtype=Click&label=" + enc.apply(product.get("name").getAsString()) + "&page=" + page});
                break;
            case "pension_trial":
                // the pension plan's funds: the analysis of each
                for (JsonElement e : instance.products.get(960L).getAsJsonArray("combination")) {
                    links.add(new String[]{"基金分析：" + e.getAsJsonObject().get("name").getAsString(),
                            "productdetail&context=pension_subproduct&product_id=" + e.getAsJsonObject().get("product_id").getAsString()});
                }
                break;
            case "lesson":
                for (Object[] lesson : LESSONS) {
                    if ((Long) lesson[0] == id) {
                        links.add((Long) lesson[4] == 0 ? new String[]{"更多课程", "financial_lesson"}
                                : new String[]{"课程目录", "financial_course_list&financial_course_id=" + lesson[4]});
                    }
                }
                break;
            case "invite": {
                // the invite share of /share/config, with the inviter's code (the user's own on More's 优惠活动)
                String code = query.getOrDefault("code", user == null ? null : "ZW" + user.id);
                String link = instance.base + path + (code == null ? "" : "?code=" + code);
                links.add(new String[]{"注册领取", "register&url=" + enc.apply(link)});
                links.add(new String[]{"分享给好友", "shareto&title=" + enc.apply("邀请好友") + "&desc="
                        + enc.apply(code == null ? "一起来理财" : "注册时填写邀请码 " + code) + "&link=" + enc.apply(link)
                        + "&img=" + enc.apply(instance.art(96, 96, 0xe53935))});
                links.add(new String[]{"微信授权", "wx_auth"});
                break;
            }
            case "bonus":
                links.add(new String[]{"登录查看红包", "login&url=" + enc.apply(instance.base + path)});
                links.add(new String[]{"开启推送", "allow_push"});
                links.add(new String[]{"红包到期提醒", "localnotify"});
                break;
            default:
                break;
        }
        if (user == null && (page.equals("invite") || page.equals("coupon_code"))) {
            // the pages of More's rows a logged-out user sees: the login, then the page again
            links.add(new String[]{"登录", "login&url=" + enc.apply(instance.base + path)});
        }
        return links;
    }

    /** The coupon codes (兑换码) the coupon-code page takes, each once a user: the code and the add-interest coupon it gives. */
    private static final String[][] COUPON_CODES = {{"ZWJX10", "加息1%"}};

    /**
     * The coupon-code page's form sent by the user of the session: the code's coupon, now the user's; else a refusal
     * saying why (empty, unknown or used code; no word without a session, the page's login link shows).
     */
    public static synchronized JsonObject couponCodeSent(String sessionId, String code) {
        User user = instance.sessions.get(sessionId);
        String entered = code == null ? "" : code.trim();
        for (String[] known : COUPON_CODES) {
            if (known[0].equalsIgnoreCase(entered)) {
                if (user == null || !user.couponCodes.add(known[0])) {
                    return fail(1, user == null ? "" : "兑换码已使用");
                }
                JsonObject coupon = coupon(instance.nextId++, 1, known[1], 0, 0, "normal");
                user.coupons.add(coupon);
                return coupon;
            }
        }
        return fail(1, entered.isEmpty() ? "请输入兑换码" : "兑换码无效");
    }

    /** The risk level the risk test's answers give (three option indexes 0-2, their sum), or null when not all answered. */
    private static String riskLevel(String answers) {
        if (answers == null || !answers.matches("[0-2],[0-2],[0-2]")) {
            return null;
        }
        int score = answers.charAt(0) + answers.charAt(2) + answers.charAt(4) - 3 * '0';
        return score <= 1 ? "保守型" : score <= 4 ? "稳健型" : "积极型";
    }

    /** The risk-test page's form sent with the answers by the user of the session: the user is rated again. False if not. */
    public static synchronized boolean riskTestSent(String sessionId, String answers) {
        User user = instance.sessions.get(sessionId);
        if (user == null || riskLevel(answers) == null) {
            return false;
        }
        user.riskLevel = riskLevel(answers);
        return true;
    }

    /** A fund whose product says "redeem_on_page" is redeemed on this server's page (stubs.WebPages), not on the app's screen. */
    private JsonObject redeemPage(JsonObject r, Asset asset) {
        if (products.get(asset.productId).has("redeem_on_page")) {
            r.addProperty("redeem_url", base + "/page/fund_redeem?asset_id=" + asset.id);
        }
        return r;
    }

    /**
     * The form of a redeem page sent: fund_redeem's amount (yuan), or pension_redeem's whole asset (yuan null), is
     * redeemed to its card or the balance, the rest kept. False if unknown, or the amount empty or above the holding.
     */
    public static synchronized boolean redeemPageSent(long assetId, String yuan) {
        for (User user : instance.users.values()) {
            Asset asset = assetOf(user, assetId);
            if (asset != null) {
                long amount;
                try {
                    amount = yuan == null ? asset.amount : new java.math.BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
                } catch (NumberFormatException | ArithmeticException e) {
                    return false;
                }
                if (yuan != null && (amount <= 0 || amount > asset.amount)) {
                    return false;
                }
                asset.amount -= amount;
                if (asset.amount == 0) {
                    user.assets.remove(asset);
                }
                user.balance += asset.card == null ? amount : 0;
                return true;
            }
        }
        return false;
    }

    /** The address page's form sent by the user of the session: the address kept (with its id), or null without a session. */
    public static synchronized JsonObject addressPageSent(String sessionId, Map<String, String> form) {
        User user = instance.sessions.get(sessionId);
        if (user == null) {
            return null;
        }
        user.address = new JsonObject();
        for (String field : new String[] {"name", "phone", "address", "email"}) {
            user.address.addProperty(field, form.getOrDefault(field, ""));
        }
        user.address.addProperty("deliver_address_id", instance.nextId++);
        return user.address;
    }

    private JsonObject authorised(User user) {
        String id = hex(16);
        authSessions.put(id, user);
        JsonObject r = ok();
        r.addProperty("realname_session_id", id);
        return r;
    }

    /**
     * The refund link of a crowdfunding asset's project page (/page/crowd_fund_ID, WebPages): back to the app with
     * callback=drawback and what its refund dialog shows (WebFragment.handleDrawbackCallback); null once refunded.
     */
    public static synchronized String drawbackLink(String assetId) {
        for (User user : instance.users.values()) {
            Asset asset = assetOf(user, number(assetId));
            if (asset != null && "crowd_fund".equals(asset.channel)) {
                return instance.base + "/back_to_app?callback=drawback&title=" + java.net.URLEncoder.encode(asset.name + "申请退款", StandardCharsets.UTF_8)
                        + "&desc=" + java.net.URLEncoder.encode("退款金额[" + yuan(asset.amount) + "]元", StandardCharsets.UTF_8)
                        + "&bank=" + java.net.URLEncoder.encode("退款至" + (asset.card != null ? paybackCardName(asset) : "余额账户"), StandardCharsets.UTF_8)
                        + "&crowd_fund_asset_id=" + asset.id;
            }
        }
        return null;
    }

    /** Sends a new code to the phone; gives the hint the SMS dialogs show (the phone masked). */
    /** A portfolio plan saving monthly (cents): a new one, or (修改计划) the user's plan that idKey names, with the trade password. */
    private JsonObject savePlan(User user, Map<String, String> p, String idKey, long monthly) {
        long planId = number(p.get(idKey));
        if (planId == 0) {
            planId = nextId++;
        } else if (!user.portfolioPlans.containsKey(planId)) {
            return fail(1, "计划不存在");
        } else if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
            return fail(1, "交易密码错误");
        }
        user.portfolioPlans.put(planId, monthly);
        JsonObject r = ok();
        r.addProperty(idKey, planId);
        r.addProperty("asset_id", 0);
        return r;
    }

    private String issueSmsCode(String phone) {
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return "验证码已发送至" + phone.replaceAll("(?<=.{3}).(?=.{4})", "*");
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

    /** The regions insurance is served in, in the shape the policy-holder form lists them. */
    private static final JsonArray INSURANCE_REGIONS = JsonParser.parseString(
            "[{\"province\":\"北京\",\"cities\":[\"北京\"]},{\"province\":\"浙江\",\"cities\":[\"杭州\",\"宁波\"]}]").getAsJsonArray();

    private static JsonObject coupon(long id, int type, String name, long amount, long limit, String channel) {
        JsonObject c = new JsonObject();
        c.addProperty("coupon_id", id);
        c.addProperty("coupon_type", type);
        c.addProperty("coupon_type_name", type == 1 ? "加息券" : type == 3 ? "满减券" : "优惠券");
        c.addProperty("display_name", name);
        c.addProperty("used_description", name);
        c.addProperty("amount", amount);
        c.addProperty("limit_amount", limit);
        c.addProperty("channel", channel);
        return c;
    }

    /** The item of the list whose field holds this id, or null. */
    private static JsonObject byId(List<JsonObject> items, String field, String id) {
        for (JsonObject item : items) {
            if (item.get(field).getAsString().equals(id)) {
                return item;
            }
        }
        return null;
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
        Card bound = findCard(user, number);
        if (bound != null) {
            // bound before (a buy tried again): code 420 with the card, which the screen goes on with
            JsonObject r = fail(420, "该银行卡已绑定");
            JsonArray others = cardsJson(user);
            others.remove(user.cards.indexOf(bound));
            r.add("add_card", cardJson(bound));
            r.add("success_pay_bank_cards", others);
            return r;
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

    /** The user's asset named by asset_id, or null. */
    private static Asset ownAsset(User user, Map<String, String> p) {
        for (Asset asset : user.assets) {
            if (asset.id == number(p.get("asset_id"))) {
                return asset;
            }
        }
        return null;
    }

    /** The card an asset pays back to: the one it was paid with, else "银行卡". */
    private static String paybackCardName(Asset asset) {
        return asset.card != null ? cardName(asset.card) : "银行卡";
    }

    /** A group of the paid-back assets' list: its type and title, its totals paid back and earned, its assets. */
    private static JsonObject paybackGroup(String type, String title, long total, long interest, JsonArray assets) {
        JsonArray detail = new JsonArray();
        detail.add(keyValue("total_payback_amount", "累计回款(元)", yuan(total)));
        detail.add(keyValue("total_payback_interest", "累计收益(元)", yuan(interest)));
        JsonObject group = new JsonObject();
        group.addProperty("group_type", type);
        group.addProperty("group_title", title);
        group.add("detail_info", detail);
        group.add("assets", assets);
        return group;
    }

    /** A card as the pages name it: its bank and last four digits. */
    private static String cardName(Card card) {
        return card.bankName + "(尾号" + card.number.substring(card.number.length() - 4) + ")";
    }

    private static Card findCard(User user, String number) {
        for (Card card : user.cards) {
            if (card.number.equals(number)) {
                return card;
            }
        }
        return null;
    }

    private static Asset assetOf(User user, long id) {
        for (Asset asset : user.assets) {
            if (asset.id == id) {
                return asset;
            }
        }
        return null;
    }

    private static long channelTotal(User user, String channel) {
        long total = 0;
        for (Asset asset : user.assets) {
            if (channel.equals(asset.channel)) {
                total += asset.amount;
            }
        }
        return total;
    }

    private static String percent(int annualRate) {
        return String.format("%.2f%%", annualRate / 100.0);
    }

    /** The suixinbao page: the holding of all the user's suixinbao buys, its interest, buttons and one row a buy. */
    private JsonObject suixinbaoJson(User user) {
        long held = 0;
        long daily = 0;
        long earned = 0;
        long productId = 0;
        JsonArray rows = new JsonArray();
        for (Asset asset : user.assets) {
            if ("suixinbao".equals(asset.channel)) {
                held += asset.amount;
                daily += dailyYield(asset);
                earned += dailyYield(asset) * java.time.temporal.ChronoUnit.DAYS.between(
                        java.time.LocalDate.parse(asset.date), today());
                productId = asset.productId;
                JsonObject row = keyValue(String.valueOf(asset.id), asset.date + " 买入", yuan(asset.amount) + "元");
                row.addProperty("extra", "年化" + percent(asset.annualRate));
                rows.add(row);
            }
        }
        if (productId == 0) {
            return null;
        }
        JsonArray items = new JsonArray();
        JsonObject total = keyValue("total_ongoing_amount", "持有金额(元)", yuan(held));
        total.addProperty("extra", "随存随取");
        items.add(total);
        items.add(keyValue("last_day_interest", "昨日收益(元)", yuan(daily)));
        items.add(keyValue("acc_interest", "累计收益(元)", yuan(earned)));
        items.add(keyValue("due_date", "赎回到账", "即时到账"));
        JsonObject buy = keyValue("buy_button", "", "买入");
        buy.addProperty("extra", "1");
        items.add(buy);
        JsonObject redeem = keyValue("redeem_button", "", "赎回");
        redeem.addProperty("extra", "1");
        items.add(redeem);
        JsonObject info = new JsonObject();
        info.add("status", rows);
        JsonObject data = new JsonObject();
        data.addProperty("product_id", productId);
        data.addProperty("name", "随心宝");
        data.addProperty("product_channel", "suixinbao");
        data.add("asset_stat_items", items);
        data.add("suixinbao_info", info);
        return data;
    }

    /** The jiejiegao page: the ongoing assets (each can be paid back) and whether some were paid back. */
    private JsonObject jiejiegaoJson(User user) {
        JsonObject data = new JsonObject();
        long total = 0;
        long daily = 0;
        long interest = 0;
        JsonArray ongoing = new JsonArray();
        for (Asset asset : user.assets) {
            if (!"jiejiegao".equals(asset.channel)) {
                continue;
            }
            total += asset.amount;
            daily += dailyYield(asset);
            JsonObject o = new JsonObject();
            o.addProperty("asset_id", asset.id);
            o.add("total_amount", keyValue("total_amount", "持有金额(元)", yuan(asset.amount)));
            o.add("duration", keyValue("duration", "买入日期", asset.date));
            o.add("expected_annual_rate", keyValue("annual_rate", "预期年化", percent(asset.annualRate)));
            o.addProperty("status", 1);
            JsonObject payback = new JsonObject();
            payback.addProperty("payback_amount", asset.amount);
            payback.addProperty("bank_name", asset.card != null ? asset.card.bankName : "余额账户");
            if (asset.card != null) {
                payback.addProperty("user_bank_account_id", asset.card.id);
                payback.addProperty("bank_card_mask_number", asset.card.number.substring(asset.card.number.length() - 4));
            }
            o.add("payback_info", payback);
            JsonArray rows = new JsonArray();
            rows.add(keyValue("amount", "投资金额", yuan(asset.amount) + "元"));
            rows.add(keyValue("date", "买入日期", asset.date));
            rows.add(keyValue("annual_rate", "预期年化", percent(asset.annualRate)));
            JsonObject detail = new JsonObject();
            detail.add("asset_detail_items", rows);
            detail.add("related_urls", new JsonArray());
            o.add("asset_detail", detail);
            ongoing.add(o);
        }
        int paid = 0;
        long paidTotal = 0;
        JsonArray paidList = new JsonArray();
        for (Asset asset : user.paidBack) {
            if ("jiejiegao".equals(asset.channel)) {
                paid++;
                interest += asset.paidInterest;
                paidTotal += asset.amount + asset.paidInterest;
                JsonObject o = new JsonObject();
                o.addProperty("asset_id", asset.id);
                JsonObject product = new JsonObject();
                product.addProperty("name", asset.name);
                o.add("product", product);
                o.add("total_amount", keyValue("total_amount", "本金(元)", yuan(asset.amount)));
                o.add("payback_interest", keyValue("payback_interest", "收益(元)", yuan(asset.paidInterest)));
                o.add("payback_date", keyValue("payback_date", "赎回日期", asset.paidBackDate));
                paidList.add(o);
            }
        }
        data.addProperty("has_order", ongoing.size() > 0 || paid > 0);
        if (ongoing.size() == 0 && paid == 0) {
            JsonObject none = new JsonObject();
            none.addProperty("no_order_tip", "您还没有月月+资产");
            none.addProperty("product_tip", "买入后随时可申请赎回");
            data.add("has_no_order_tips", none);
            return data;
        }
        data.addProperty("name", "月月+");
        data.addProperty("product_channel", "jiejiegao");
        data.add("total_ongoing_amount", keyValue("total_ongoing_amount", "持有金额(元)", yuan(total)));
        data.add("acc_interest", keyValue("acc_interest", "累计收益(元)", yuan(interest)));
        data.add("last_day_interest", keyValue("last_day_interest", "昨日收益(元)", yuan(daily)));
        data.addProperty("ongoing_assets_tip", "持有中" + ongoing.size() + "笔");
        data.add("ongoing_assets", ongoing);
        data.addProperty("has_payback", paid > 0);
        data.addProperty("forward_payback_tip", "已赎回" + paid + "笔");
        data.addProperty("payback_name", "月月+已赎回");
        data.addProperty("payback_assets_tip", "已赎回" + paid + "笔");
        data.add("total_payback_amount", keyValue("total_payback_amount", "累计回款(元)", yuan(paidTotal)));
        data.add("total_payback_interest", keyValue("total_payback_interest", "累计收益(元)", yuan(interest)));
        data.add("payback_assets", paidList);
        return data;
    }

    /** A deposit plan's page: one row a month of the plan (deposited, the next to deposit, later ones) and its totals. */
    private JsonObject zanqianbaoJson(User user, Asset asset) {
        if (asset == null || !"zanqianbao".equals(asset.channel)) {
            return null;
        }
        JsonObject plan = products.get(asset.productId).getAsJsonObject("zanqianbao").getAsJsonArray("plans").get(0).getAsJsonObject();
        int months = plan.get("month_count").getAsInt();
        List<Asset> deposits = new ArrayList<>();
        long total = 0;
        long daily = 0;
        long expected = 0;
        for (Asset a : user.assets) {
            if (a.productId == asset.productId) {
                deposits.add(a);
                total += a.amount;
                daily += dailyYield(a);
                expected += a.amount * a.annualRate * a.duration / (10000L * 365);
            }
        }
        JsonArray rows = new JsonArray();
        for (int i = 0; i < months; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("serial_id", String.valueOf(i + 1));
            if (i < deposits.size()) {
                row.addProperty("asset_id", deposits.get(i).id);
                row.addProperty("key", "已存入" + yuan(deposits.get(i).amount) + "元");
                row.addProperty("value", deposits.get(i).date);
                row.addProperty("status", 1);
            } else {
                row.addProperty("key", i == deposits.size() ? "待存入" : "未到存入时间");
                row.addProperty("value", "第" + (i + 1) + "期");
                row.addProperty("status", i == deposits.size() ? 6 : 0);
            }
            rows.add(row);
        }
        JsonArray items = new JsonArray();
        JsonObject head = keyValue("total_ongoing_amount", "累计存入(元)", yuan(total));
        head.addProperty("extra", "共" + months + "期");
        items.add(head);
        items.add(keyValue("last_day_interest", "昨日收益(元)", yuan(daily)));
        items.add(keyValue("acc_interest", "预期收益(元)", yuan(expected)));
        items.add(keyValue("asset_count", "已存期数", deposits.size() + "/" + months));
        Card card = deposits.get(0).card;
        items.add(keyValue("bound_card", card != null ? cardName(card)
                : "余额账户", "每月存入从此账户扣款"));
        items.add(keyValue("invest_status", deposits.size() < months ? "存入第" + (deposits.size() + 1) + "期" : "", ""));
        JsonObject info = new JsonObject();
        info.addProperty("product_id", asset.productId);
        info.add("zanqianbao_assets", rows);
        JsonObject data = new JsonObject();
        data.addProperty("name", asset.name);
        data.add("asset_stat_items", items);
        data.add("zanqianbao_info", info);
        return data;
    }

    // --- buying and assets: the paths answered by answerBuyAndAssets, and the fields these screens open on ---

    /** The provinces and cities the fund accounts' branch banks are in. */
    private static final Map<String, String[]> BRANCH_CITIES = new LinkedHashMap<>();

    static {
        BRANCH_CITIES.put("北京", new String[]{"北京"});
        BRANCH_CITIES.put("浙江", new String[]{"杭州", "宁波"});
        BRANCH_CITIES.put("广东", new String[]{"广州", "深圳"});
    }

    /** The house plan assets whose first investment was released (initial-capital redeem). */
    private final java.util.Set<Long> releasedInitialCapital = new java.util.HashSet<>();

    private JsonObject answerBuyAndAssets(String path, Map<String, String> p, User user) {
        switch (path) {
            case "/fund/auto/invest/sms": {
                // a further auto-invest plan on a card whose fund account is open: the order of the plan's first
                // payment, its code sent to the card's phone (asked again: a new order and code)
                JsonObject product = products.get(number(p.get("product_id")));
                if (product == null || !"fund".equals(product.get("channel").getAsString())) {
                    return fail(1, "产品不存在");
                }
                long amount = number(p.get("amount"));
                String refused = refuseBuy(user, product, amount);
                if (refused != null) {
                    return fail(1, refused);
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                Card card = cardOf(user, p);
                if (card == null) {
                    return fail(1, "请选择银行卡");
                }
                if (!card.fundOpened) {
                    return fail(1, "请先开通基金账户");
                }
                Order order = newOrder(user, "buy", number(p.get("product_id")), amount, card);
                issueSmsCode(card.reservePhone);
                JsonObject r = ok();
                r.addProperty("order_id", order.id);
                r.addProperty("pay_code", order.payCode);
                r.addProperty("pay_amount", amount);
                r.addProperty("return_message", "验证码已发送至" + card.reservePhone.replaceAll("(?<=.{3}).(?=.{4})", "*"));
                return r;
            }
            case "/fund/auto/invest/paydate": {
                // the next day of the month given (period_date) after today
                long day = number(p.get("period_date"));
                if (day < 1 || day > 28) {
                    return fail(1, "请选择扣款日");
                }
                java.time.LocalDate today = today();
                java.time.LocalDate next = today.withDayOfMonth((int) day);
                if (!next.isAfter(today)) {
                    next = next.plusMonths(1);
                }
                JsonObject r = ok();
                r.add("nextdate", keyValue("nextdate", "预计首次扣款日[" + next + "]", ""));
                return r;
            }
            case "/fund/bank/branch/city/list": {
                // the places the card's bank has branches in; the branch is to be chosen
                String bank = BANKS.get(number(p.get("bank_id")));
                if (bank == null) {
                    return fail(1, "不支持该银行");
                }
                JsonObject provinces = new JsonObject();
                for (Map.Entry<String, String[]> province : BRANCH_CITIES.entrySet()) {
                    JsonArray cities = new JsonArray();
                    for (String city : province.getValue()) {
                        cities.add(city);
                    }
                    provinces.add(province.getKey(), cities);
                }
                JsonObject r = ok();
                r.addProperty("use_default_branch_bank", false);
                r.addProperty("select_branch_bank_tip", "请选择[" + bank + "]开户支行");
                r.add("provinces", provinces);
                return r;
            }
            case "/fund/bank/branch/list": {
                // the bank's branches in the city: its main office there and one sub-branch
                String bank = BANKS.get(number(p.get("bank_id")));
                String province = p.getOrDefault("province", "");
                String city = p.getOrDefault("city", "");
                if (bank == null || !BRANCH_CITIES.containsKey(province) || !java.util.Arrays.asList(BRANCH_CITIES.get(province)).contains(city)) {
                    return fail(1, "该地区暂无支行");
                }
                JsonArray branches = new JsonArray();
                String[] names = {city + "分行营业部", city + "高新支行"};
                for (int i = 0; i < names.length; i++) {
                    JsonObject branch = new JsonObject();
                    branch.addProperty("branch_bank_id", p.get("bank_id") + "-" + Math.abs(city.hashCode()) + "-" + (i + 1));
                    branch.addProperty("province", province);
                    branch.addProperty("city", city);
                    branch.addProperty("branch_name", bank + names[i]);
                    branch.addProperty("branch_no", String.valueOf(i + 1));
                    branches.add(branch);
                }
                JsonObject r = ok();
                r.add("branch_banks", branches);
                return r;
            }
            case "/modify/reservephone/sms":
            case "/modify/reservephone/verify": {
                // a card's reserved phone changes to the new one once the code sent to that phone comes back
                Card card = cardOf(user, p);
                String phone = p.get("reserve_phone");
                if (card == null) {
                    return fail(1, "银行卡不存在");
                }
                if (!isPhone(phone) || phone.equals(card.reservePhone)) {
                    return fail(1, "请输入新的手机号");
                }
                if (path.endsWith("/sms")) {
                    issueSmsCode(phone);
                    return ok();
                }
                if (!useSmsCode(phone, smsParam(p))) {
                    return fail(1, "验证码错误");
                }
                card.reservePhone = phone;
                JsonObject r = ok();
                r.addProperty("tip", cardName(card) + "的预留手机号已改为" + phone.replaceAll("(?<=.{3}).(?=.{4})", "*"));
                return r;
            }
            case "/drawback/sms":
            case "/drawback/do": {
                // a crowdfunding buy is refunded whole: the trade password, then the code sent to the paying card's phone
                Asset asset = assetOf(user, number(p.get("crowd_fund_asset_id")));
                if (asset == null || !"crowd_fund".equals(asset.channel)) {
                    return fail(1, "资产不存在");
                }
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                String phone = asset.card != null ? asset.card.reservePhone : user.phone;
                String to = asset.card != null ? paybackCardName(asset) : "余额账户";
                if (path.endsWith("/sms")) {
                    issueSmsCode(phone);
                    JsonObject r = ok();
                    r.addProperty("bank", "退款至" + to);
                    r.addProperty("desc", "退款金额" + yuan(asset.amount) + "元");
                    r.addProperty("phone", "验证码已发送至" + phone.replaceAll("(?<=.{3}).(?=.{4})", "*"));
                    return r;
                }
                if (!useSmsCode(phone, smsParam(p))) {
                    return fail(1, "验证码错误");
                }
                user.assets.remove(asset);
                if (asset.card == null) {
                    user.balance += asset.amount;
                }
                JsonObject r = ok();
                r.addProperty("return_message", "退款" + yuan(asset.amount) + "元已退回" + to);
                return r;
            }
            case "/account/upgrade/agree":
                // the user agrees to the balance account's terms (the screen asks when /account sends them)
                user.balanceAgreed = true;
                return ok();
            case "/trusteeship/account/query":
                // after a buy: the same state of the depository account as before one
                return answer("/new/trusteeship/account/query", p);
            case "/trusteeship/recharge/query": {
                // a charge paid on the bank's page: done once that page's form was sent, else still pending
                Order order = openOrder(user, "recharge", p);
                if (order == null) {
                    return fail(1, "订单不存在");
                }
                if (!user.passwordPagesSent.contains("recharge")) {
                    return fail(510, "充值处理中");
                }
                user.balance += order.amount;
                order.status = "paid";
                JsonObject r = ok();
                JsonArray successInfo = new JsonArray();
                successInfo.add(keyValue("amount", "充值金额", "充值" + yuan(order.amount) + "元成功"));
                r.add("success_info", successInfo);
                r.add("user", userJson(user));
                return r;
            }
            case "/education/plan/restart":
            case "/pension/plan/start": {
                // a paused plan goes on (the education plan is named by its asset's plan id)
                long planId = number(first(p, "portfolio_pension_id", "portfolio_education_id"));
                if (user.tradePassword == null || !user.tradePassword.equals(p.get("trade_password"))) {
                    return fail(1, "交易密码错误");
                }
                boolean known = user.portfolioPlans.containsKey(planId);
                for (Asset asset : user.assets) {
                    known |= asset.planId == planId && planId != 0;
                }
                if (!known) {
                    return fail(1, "计划不存在");
                }
                if (!user.pausedPlans.remove(planId)) {
                    return fail(1, "计划进行中");
                }
                JsonObject r = ok();
                r.addProperty("return_message", "投资计划已重启");
                return r;
            }
            case "/redeem/management": {
                // a pension asset's ways to redeem: its funds, at what the asset holds
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !asset.channel.startsWith("portfolio_")) {
                    return fail(1, "资产不存在");
                }
                JsonArray list = new JsonArray();
                list.add(kv("fund", "赎回基金", yuan(asset.amount) + "元", base + "/page/pension_redeem?asset_id=" + asset.id));
                if ("portfolio_pension".equals(asset.channel)) {
                    list.add(kv("p2p", "增值计划", yuan(channelTotal(user, "portfolio_pension")) + "元", ""));
                }
                JsonObject r = ok();
                r.addProperty("page_title", "赎回管理");
                r.add("asset_redeem_list", list);
                return r;
            }
            case "/portfolio/plan/asset/redeem": {
                // a portfolio plan asset redeemed whole, to its card or the balance
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !asset.channel.startsWith("portfolio_")) {
                    return fail(1, "资产不存在");
                }
                user.assets.remove(asset);
                asset.paidBackDate = today().toString();
                user.paidBack.add(asset);
                if (asset.card == null) {
                    user.balance += asset.amount;
                }
                JsonArray steps = new JsonArray();
                steps.add(kv("info", "赎回申请已提交", asset.name + " " + yuan(asset.amount) + "元",
                        "预计到账[" + (asset.card != null ? paybackCardName(asset) : "余额账户") + "]"));
                steps.add(keyValue("arrive", "预计到账", asset.card != null ? paybackCardName(asset) : "余额账户"));
                JsonObject r = ok();
                r.add("steps", steps);
                r.add("actions", new JsonArray());
                return r;
            }
            case "/portfolio/plan/auto/cont/invest/confirm": {
                // the user lets the portfolio asset go on by itself: a paused plan runs again
                Asset asset = assetOf(user, number(p.get("asset_id")));
                if (asset == null || !asset.channel.startsWith("portfolio_")) {
                    return fail(1, "资产不存在");
                }
                asset.autoContInvest = true;
                user.pausedPlans.remove(asset.planId);
                JsonObject r = ok();
                r.addProperty("return_message", "已开启自动续投");
                return r;
            }
            case "/user/continvest/active": {
                // the assets that can be continued at maturity: the fixed-term ones
                JsonArray list = new JsonArray();
                for (Asset asset : user.assets) {
                    if ("normal".equals(asset.channel)) {
                        list.add(asset.id);
                    }
                }
                JsonObject r = ok();
                r.add("asset_list", list);
                return r;
            }
            case "/user/sign/contract":
                // the user signs the contract of the type named
                if (empty(p.get("contract_type"))) {
                    return fail(1, "参数错误");
                }
                user.contracts.add(p.get("contract_type"));
                return ok();
            case "/fund/warnalert/click":
                // the app reports that the fund risk warning was seen on a page
                return empty(p.get("page")) ? fail(1, "参数错误") : ok();
            case "/liquidate/product/discount": {
                // the transfer list narrowed to the products the user's coupon (discount: its id) is made for
                JsonObject coupon = byId(user.coupons, "coupon_id", p.get("discount"));
                if (coupon == null) {
                    return fail(1, "该优惠券不可用");
                }
                JsonObject r = answer("/liquidate/product", p);
                JsonArray usable = new JsonArray();
                for (JsonElement product : r.getAsJsonArray("products")) {
                    if (product.getAsJsonObject().get("channel").equals(coupon.get("channel"))) {
                        usable.add(product);
                    }
                }
                r.add("products", usable);
                r.addProperty("total_count", usable.size());
                return r;
            }
            default:
                return fail(1, "stand-in: " + path + " is not served");
        }
    }

    /** The product as a buy shows it, with the ways to pay it (B1): the balance, with what it holds, or the bound card (chosen first while there is one); funds and depository products are paid by card only. */
    private static JsonObject withPayAccount(User user, JsonObject product) {
        if (product.get("channel").getAsString().startsWith("fund")
                || product.has("need_trusteeship") && product.get("need_trusteeship").getAsBoolean()) {
            return product;
        }
        JsonArray pay = new JsonArray();
        pay.add(keyValue("mode", "支付方式", "4"));
        pay.add(kv("virtual_account", "余额", "账户余额(可用" + yuan(user.balance) + "元)", String.valueOf(user.balance)));
        pay.add(kv("bank_card", "银行卡", "", user.cards.isEmpty() ? "0" : "1"));
        JsonObject shown = product.deepCopy();
        shown.add("pay_account", pay);
        return shown;
    }

    /** A logged-in user who never bought gets the home tab's alert that buys the newcomers' product (B2). */
    private void addFirstBuyAlert(JsonArray alerts, User user) {
        if (user == null || !paidOrders(user).isEmpty()) {
            return;
        }
        for (JsonObject product : products.values()) {
            if (product.has("only_new_user") && !"0".equals(product.get("only_new_user").getAsString())
                    && product.get("can_sell").getAsBoolean()) {
                JsonObject alert = new JsonObject();
                alert.addProperty("alert_id", 2);
                alert.addProperty("alert_type", "home");
                alert.addProperty("priority", 1);
                alert.addProperty("image_url", art(600, 800, 0xe53935));
                alert.addProperty("action_type", "buy_product");
                alert.addProperty("action_context", product.get("product_id").getAsString());
                alerts.add(alert);
                return;
            }
        }
    }

    /** The fund list's entrance to the risk test before the user took it, and to the risk reassessment (T13) while the user's running plans hold funds above the tested level. */
    private void addReassessEntrance(JsonObject r, User user) {
        if (user == null) {
            return;
        }
        boolean above = user.riskLevel == null;
        for (Order order : orders.values()) {
            above |= order.user == user && order.status.equals("plan") && riskAboveUser(user, order.productId);
        }
        if (!above) {
            return;
        }
        JsonArray categories = r.getAsJsonArray("product_categories").deepCopy();
        for (JsonElement category : categories) {
            if ("fund".equals(category.getAsJsonObject().getAsJsonObject("title").get("key").getAsString())) {
                JsonArray infos = new JsonArray();
                // before a test: the risk-test page, which goes back to the list
                infos.add(user.riskLevel == null ? keyValue("fund_reassess", "风险测评", base + "/page/risk_test?next=risk_test_end")
                        : keyValue("fund_reassess", "基金风险再评估", ""));
                category.getAsJsonObject().add("infos", infos);
            }
        }
        r.add("product_categories", categories);
    }

    /** The fund rows above the tested user's risk level: their one-year return, masked by a warning to confirm first. */
    private void addRiskMasks(JsonObject r, User user) {
        if (user == null || user.riskLevel == null) {
            return;
        }
        JsonArray categories = r.getAsJsonArray("product_categories").deepCopy();
        for (JsonElement category : categories) {
            for (JsonElement group : category.getAsJsonObject().getAsJsonArray("product_groups")) {
                for (JsonElement element : group.getAsJsonObject().getAsJsonArray("products")) {
                    JsonObject fund = element.getAsJsonObject();
                    if ("fund".equals(fund.get("channel").getAsString()) && riskAboveUser(user, fund.get("product_id").getAsLong())) {
                        JsonArray items = new JsonArray();
                        items.add(kv("returns", "近一年收益", fund.getAsJsonArray("returns").get(2).getAsString(), "%"));
                        items.add(kv("mask_text", "超出风险承受能力", "该基金的风险等级高于您的风险承受能力（" + user.riskLevel
                                + "），确定查看？", "2"));
                        fund.add("product_list_items", items);
                    }
                }
            }
        }
        r.add("product_categories", categories);
    }

    /** The card pages of an open depository account: a card is added on the app's own screen (T24); the reserved phone of a card bound to it changes on the bank's page (T27). */
    private JsonObject cardPage(User user, Map<String, String> p) {
        if (!"cgb_update_mobile".equals(p.get("type"))) {
            return ok();
        }
        Card card = cardOf(user, p);
        String phone = p.get("new_reserve_phone");
        if (card == null) {
            return fail(1, "银行卡不存在");
        }
        if (!isPhone(phone) || phone.equals(card.reservePhone)) {
            return fail(1, "请输入新的手机号");
        }
        if (!card.depository) {
            // a card outside the depository changes with the code sent to the new phone (/modify/reservephone/verify)
            return ok();
        }
        phoneChanges.put(user.id, new Object[]{card, phone});
        JsonObject r = ok();
        r.addProperty("page_url", depositoryPage(user, "cgb_update_mobile"));
        return r;
    }

    /** The reserved-phone changes asked for on the bank's page and not yet sent: user id → {card, new phone}. */
    private final Map<Long, Object[]> phoneChanges = new HashMap<>();

    private void changeReservedPhone(User user) {
        Object[] change = phoneChanges.remove(user.id);
        if (change != null) {
            ((Card) change[0]).reservePhone = (String) change[1];
        }
    }

    /** A plan asset's tile on the assets tab (T7/T8): its category, total and the asset it opens. */
    private static JsonObject planTile(Asset asset) {
        JsonObject tile = assetCategory(asset.channel, "", asset.name, yuan(asset.amount));
        tile.getAsJsonArray("category_items").add(keyValue("asset_id", asset.name, String.valueOf(asset.id)));
        return withInterest(tile, lastDayYield(asset));
    }

    /**
     * A pension / house portfolio's funds at their weights, as advice rows under a heading: a fund row opens its
     * analysis; the portfolio's own row opens its product, bought through the plan.
     */
    private JsonArray fundAdvice(JsonObject portfolio) {
        JsonArray rows = new JsonArray();
        JsonObject own = kv("portfolio", portfolio.get("name").getAsString(), portfolio.get("description").getAsString(), "");
        own.addProperty("unit", portfolio.get("product_id").getAsString());
        rows.add(own);
        rows.add(kv("heading", "", portfolio.get("name").getAsString() + "持有以下基金", "1"));
        for (JsonElement e : portfolio.getAsJsonArray("combination")) {
            JsonObject fund = e.getAsJsonObject();
            JsonObject row = kv("fund", fund.get("name").getAsString(), "占比" + fund.get("weight").getAsInt() + "%，近一年收益"
                    + products.get(fund.get("product_id").getAsLong()).getAsJsonArray("returns").get(2).getAsString() + "%", "");
            row.addProperty("icon", "fund");
            row.addProperty("unit", fund.get("product_id").getAsString());
            rows.add(row);
        }
        return rows;
    }

    /** Whether a pension / house plan is paused (plan ids are unique over the users). */
    private boolean planPaused(long planId) {
        for (User u : users.values()) {
            if (u.pausedPlans.contains(planId)) {
                return true;
            }
        }
        return false;
    }

    /** The fund group's infos: the entrance to the stopped auto-invest plans while there are any (T12). */
    private JsonArray stoppedPlansInfo(User user) {
        int stopped = 0;
        for (Order order : orders.values()) {
            stopped += order.user == user && order.status.equals("stopped") ? 1 : 0;
        }
        JsonArray infos = new JsonArray();
        if (stopped > 0) {
            infos.add(keyValue("terminate_plans", "已终止的定投计划(" + stopped + ")", ""));
        }
        return infos;
    }

    /** The detail of a paid-back asset (T18), or the refusal of an asset the user never had. */
    private JsonObject paidBackDetail(User user, long id) {
        for (Asset asset : user.paidBack) {
            if (asset.id == id) {
                JsonObject detail = assetJson(asset);
                JsonArray tips = new JsonArray();
                tips.add(keyValue("amount", "投资金额", yuan(asset.amount)));
                tips.add(keyValue("payback_interest", "实际收益", yuan(asset.paidInterest)));
                tips.add(keyValue("payback_date", "回款日期", asset.paidBackDate));
                tips.add(keyValue("payback_account", "回款账户", asset.card != null ? paybackCardName(asset) : "余额账户"));
                tips.get(3).getAsJsonObject().addProperty("extra", "0");
                detail.add("asset_detail_tips", tips);
                JsonObject r = ok();
                r.add("asset_detail", detail);
                r.addProperty("ts", System.currentTimeMillis());
                return r;
            }
        }
        return fail(1, "资产不存在");
    }

    /** A deposit-plan month's detail rows (T16): what was deposited, when it matures, its interest and where it pays back. */
    private static JsonArray depositTips(Asset asset) {
        JsonArray tips = new JsonArray();
        tips.add(keyValue("amount", "存入金额", yuan(asset.amount) + "元"));
        tips.add(keyValue("start_date", "存入日期", asset.date));
        tips.add(keyValue("annual_rate", "预期年化", percent(asset.annualRate)));
        tips.add(keyValue("due_date", "到期日", java.time.LocalDate.parse(asset.date).plusDays(asset.duration).toString()));
        tips.add(keyValue("expected_interest", "预期收益", yuan(asset.amount * asset.annualRate * asset.duration / (10000L * 365)) + "元"));
        JsonObject payback = keyValue("payback_account", "回款账户", asset.card != null ? paybackCardName(asset) : "余额账户");
        payback.addProperty("extra", "0");
        tips.add(payback);
        return tips;
    }

    /** A house plan's first investment: a fifth of it, held apart until released once (B14). */
    private void addInitialCapitalOption(JsonArray options, Asset asset) {
        if (releasedInitialCapital.contains(asset.id)) {
            return;
        }
        JsonArray tips = new JsonArray();
        tips.add(keyValue("amount", "可释放金额(元)", yuan(asset.amount / 5)));
        JsonObject option = new JsonObject();
        option.add("redeem_type", kv("p2p", "释放首笔投资", "首笔投资释放后回到" + (asset.card != null ? paybackCardName(asset) : "余额账户"), ""));
        option.add("redeem_tips", tips);
        options.add(option);
    }

    private JsonObject releaseInitialCapital(User user, Asset asset) {
        if (!releasedInitialCapital.add(asset.id)) {
            return fail(1, "首笔投资已释放");
        }
        long amount = asset.amount / 5;
        asset.amount -= amount;
        if (asset.card == null) {
            user.balance += amount;
        }
        JsonObject r = ok();
        r.add("p2p_result", kv("释放首笔投资", "首笔投资已释放", yuan(amount) + "元回到" + (asset.card != null ? paybackCardName(asset) : "余额账户"), "完成"));
        return r;
    }

    /** The stand-in's day: the setting "stubs.today" (yyyy-MM-dd), by default the machine's. */
    private static java.time.LocalDate today() {
        String day = System.getProperty("stubs.today");
        return day == null ? java.time.LocalDate.now() : java.time.LocalDate.parse(day);
    }

    /** The deposit-plan months that reached their due date are paid back with their interest, to their card or the balance (T16). */
    private static void settleMaturedDeposits(User user) {
        for (Asset asset : new ArrayList<>(user.assets)) {
            java.time.LocalDate due = java.time.LocalDate.parse(asset.date).plusDays(asset.duration);
            if ("zanqianbao".equals(asset.channel) && !due.isAfter(today())) {
                asset.paidInterest = asset.amount * asset.annualRate * asset.duration / (10000L * 365);
                asset.paidBackDate = due.toString();
                user.assets.remove(asset);
                user.paidBack.add(asset);
                if (asset.card == null) {
                    user.balance += asset.amount + asset.paidInterest;
                }
            }
        }
    }

    /**
     * A paid-back deposit-plan month goes into its plan's one row of the paid-back list, whose payback_assets list the
     * months; the row shows what the plan's paid-back months were and earned together.
     */
    private void addDepositPayback(JsonArray rows, Asset month, User user) {
        JsonObject row = null;
        for (JsonElement r : rows) {
            if ("zanqianbao".equals(r.getAsJsonObject().get("channel").getAsString())
                    && r.getAsJsonObject().get("product_id").getAsLong() == month.productId) {
                row = r.getAsJsonObject();
            }
        }
        if (row == null) {
            row = assetJson(month);
            row.addProperty("asset_type", "payback");
            row.add("payback_assets", new JsonArray());
            long amount = 0, interest = 0;
            for (Asset paid : user.paidBack) {
                if ("zanqianbao".equals(paid.channel) && paid.productId == month.productId) {
                    amount += paid.amount;
                    interest += paid.paidInterest;
                }
            }
            row.addProperty("amount", amount);
            row.getAsJsonArray("asset_tips").get(0).getAsJsonObject().addProperty("value", yuan(amount));
            row.getAsJsonArray("asset_tips").get(1).getAsJsonObject().addProperty("value", yuan(interest));
            rows.add(row);
        }
        JsonObject a = assetJson(month);
        a.addProperty("asset_type", "payback");
        a.addProperty("asset_title", month.name + " " + month.date);
        row.getAsJsonArray("payback_assets").add(a);
        row.addProperty("asset_title", month.name + "(已回款" + row.getAsJsonArray("payback_assets").size() + "期)");
    }

    /** A portfolio asset whose card was unbound is asked to change it (T25): the alert that opens the card change. */
    private static void addChangeCardAlert(JsonObject r, User user, Asset asset) {
        if (!asset.channel.startsWith("portfolio_") || asset.card == null || user.cards.contains(asset.card)) {
            return;
        }
        JsonObject alert = new JsonObject();
        alert.addProperty("type", "text");
        alert.addProperty("message", "计划的回款银行卡" + paybackCardName(asset) + "已解绑，请更换银行卡");
        alert.addProperty("more_action_tip", "马上换卡");
        alert.addProperty("more_action_target", "portfolio_change_card");
        alert.addProperty("close_tip", "取消");
        r.add("alert", alert);
    }

    /** A fund's risk by its type (money 1, bond 2, stock 3) above the user's tested level (保守型 1, 稳健型 2, 积极型 3). */
    private boolean riskAboveUser(User user, long productId) {
        JsonObject product = products.get(productId);
        String type = product != null && product.has("fund_type") ? product.get("fund_type").getAsString() : "";
        int risk = type.equals("stockFund") ? 3 : type.equals("bondFund") ? 2 : 1;
        return risk > ("积极型".equals(user.riskLevel) ? 3 : "稳健型".equals(user.riskLevel) ? 2 : 1);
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

    private static long fundTotal(User user) {
        long total = 0;
        for (Asset asset : user.assets) {
            total += asset.channel.startsWith("fund") ? asset.amount : 0;
        }
        return total;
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
        u.addProperty("has_open_trusteeship", user.depository);
        u.addProperty("need_trade_password", user.tradePassword != null);
        u.addProperty("is_new_user", user.assets.isEmpty());
        u.add("success_pay_bank_cards", cardsJson(user));
        u.addProperty("updated_at", user.avatarAt);
        u.add("bonus_info", instance.bonusInfo(user));
        // the VIP level and wealth (the yuan the user holds in assets); the level's page
        JsonObject vip = new JsonObject();
        vip.add("vip_level", kv("vip_level", "VIP" + (assetTotal(user) >= 1000000 ? 2 : 1), "", instance.base + "/page/vip"));
        vip.add("vip_wealth", keyValue("vip_wealth", "财富值", String.valueOf(assetTotal(user) / 100)));
        u.add("vip_level_info", vip);
        return u;
    }

    private static JsonArray cardsJson(User user) {
        JsonArray cards = new JsonArray();
        for (Card card : user.cards) {
            JsonObject c = cardJson(card);
            // the cards bound to the depository account pay into it
            c.addProperty("has_open_trusteeship", card.depository);
            cards.add(c);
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

    private JsonObject assetJson(Asset asset) {
        JsonObject a = new JsonObject();
        a.addProperty("asset_id", asset.id);
        a.addProperty("product_id", asset.productId);
        a.addProperty("asset_title", asset.name);
        a.addProperty("asset_type", "normal");
        // a bought transfer, 月息通 or 房贷宝 is held as a fixed-term asset: listed and opened as one
        boolean held = java.util.Arrays.asList("liquidate", "yuexitong", "fangdaibao").contains(asset.channel);
        a.addProperty("channel", held ? "normal" : asset.channel);
        a.addProperty("amount", asset.amount);
        a.addProperty("start_date", asset.date);
        a.addProperty("duration", asset.duration);
        a.addProperty("annual_rate", asset.annualRate);
        JsonArray tips = new JsonArray();
        tips.add(keyValue("amount", "投资金额", yuan(asset.amount)));
        tips.add(keyValue("expected_interest", "预期收益",
                yuan(Math.round(asset.amount * asset.annualRate * asset.duration / (10000.0 * 365)))));
        if (asset.duration > 0) {
            tips.add(keyValue("due_date", "到期日", java.time.LocalDate.parse(asset.date).plusDays(asset.duration).toString()));
        }
        a.add("asset_tips", tips);
        if (held) {
            // its detail shows the same figures: amount, expected interest and due date
            a.add("asset_detail_tips", tips);
        }
        if ("portfolio_house".equals(asset.channel) || "portfolio_pension".equals(asset.channel)) {
            // a house portfolio can be redeemed in part, a pension one through its redeem management; a paused plan
            // says so
            JsonArray detailTips = new JsonArray();
            detailTips.add(keyValue("redeem", "赎回", ""));
            if (planPaused(asset.planId)) {
                detailTips.add(keyValue("portfolio_plan_status", "pause", "计划已暂停"));
            }
            a.add("asset_detail_tips", detailTips);
        }
        if ("portfolio_pension".equals(asset.channel) && asset.paidBackDate == null) {
            // a pension holding, as its redeem management lists it, is redeemed whole after a confirmation
            a.add("liquidate_entrance", keyValue("liquidate", "申请变现", ""));
            JsonObject alert = new JsonObject();
            alert.addProperty("message", "变现后" + yuan(asset.amount) + "元将回到" + (asset.card != null ? paybackCardName(asset) : "余额账户"));
            alert.addProperty("more_action_tip", "确认变现");
            alert.addProperty("more_action_target", "redeem");
            alert.addProperty("close_tip", "取消");
            a.add("liquidate_alert", alert);
        }
        // a fixed-term asset: what happens at maturity (paid back, or continued into a product: the entrance and the
        // list row's button open its set-up) and its detail rows with the payback account (extra "1": changeable);
        // for a product that can be liquidated, the entrance, or while the liquidation runs its tip and the button
        // that cancels it
        if ("normal".equals(asset.channel)) {
            a.add("cont_invest_entrance", kv("cont_invest", "到期处理方式", "",
                    asset.contInvestId != 0 ? "本息续投" + yuan(asset.contAmount) + "元" : "到期回款"));
            a.addProperty("cont_invest_status", asset.contInvestId != 0 ? 2 : 0);
            // the list row's continue-invest button: green once a plan is set, orange before
            tips.add(keyValue("icon", "cont_invest", art(48, 16, asset.contInvestId != 0 ? 0x43a047 : 0xfb8c00)));
            if (asset.contInvestId != 0) {
                JsonObject plan = new JsonObject();
                plan.addProperty("cont_invest_id", asset.contInvestId);
                plan.addProperty("amount", asset.contAmount);
                plan.addProperty("product_id", asset.contProductId);
                plan.addProperty("payback_day", asset.contDay);
                a.add("cont_invest", plan);
            } else if (!asset.liquidating) {
                // no plan yet: the detail's bottom button sets one up at once, principal and interest into the first
                // monthly-interest product on sale, on its default payback day
                for (JsonObject next : products.values()) {
                    if ("yuexitong".equals(next.get("channel").getAsString()) && next.get("can_sell").getAsBoolean()) {
                        JsonObject info = new JsonObject();
                        info.addProperty("asset_id", asset.id);
                        info.add("product_id", next.get("product_id"));
                        info.addProperty("amount", asset.amount + asset.amount * asset.annualRate * asset.duration / (10000L * 365));
                        info.add("payback_day", next.getAsJsonObject("yuexitong_payback_info").getAsJsonArray("info").get(0).getAsJsonObject().get("extra"));
                        info.addProperty("target", "create");
                        info.addProperty("from", "asset_detail");
                        a.add("cont_invest_info", info);
                        JsonObject button = new JsonObject();
                        button.addProperty("tip", "到期本息续投");
                        button.addProperty("enable", true);
                        button.addProperty("action_type", 2);
                        a.add("bottom_button", button);
                        break;
                    }
                }
            }
            JsonArray detail = new JsonArray();
            detail.add(keyValue("amount", "投资金额", yuan(asset.amount)));
            JsonObject payback = keyValue("payback_account", "回款账户",
                    asset.payback.equals("virtual_account") ? "余额账户" : paybackCardName(asset));
            payback.addProperty("extra", asset.liquidating ? "0" : "1");
            detail.add(payback);
            a.add("asset_detail_tips", detail);
            // the pages about its sale (while it is liquidating) or else its payback, with their links back
            JsonArray pages = new JsonArray();
            pages.add(asset.liquidating ? kv("cancel_liquidate", "变现中", base + "/page/liquidating?asset_id=" + asset.id, "取消变现")
                    : kv("payback", "到期回款", base + "/page/payback?asset_id=" + asset.id, "回款说明"));
            a.add("liquidate_related_tips", pages);
        }
        if (asset.liquidating) {
            a.add("liquidating_tip", keyValue("liquidating", "变现中", "变现金额" + yuan(asset.amount) + "元，手续费"
                    + yuan(asset.liquidateFee) + "元，预计到账" + yuan(asset.amount - asset.liquidateFee) + "元"));
            JsonObject cancel = new JsonObject();
            cancel.addProperty("tip", "取消变现");
            cancel.addProperty("enable", true);
            cancel.addProperty("action_type", 4);
            a.add("bottom_button", cancel);
        } else if (asset.liquidateFeeRate >= 0) {
            a.add("liquidate_entrance", keyValue("liquidate", "申请变现", ""));
        }
        if ("zanqianbao".equals(asset.channel)) {
            a.add("asset_detail_tips", depositTips(asset));
        }
        if ("crowd_fund".equals(asset.channel)) {
            // a crowdfunding buy's row opens its project page, whose link asks for the refund (drawbackLink)
            a.addProperty("detail_url", base + "/page/crowd_fund_" + asset.id);
        }
        if ("portfolio_education".equals(asset.channel)) {
            // an education plan asks for one transfer of its funds (extra "1": start it; a plan paid by card, extra "3":
            // the page about it, which links to the start); once asked, the transfer is to be confirmed (extra "2": its
            // detail) and listed with the trades to be confirmed
            JsonArray detailTips = new JsonArray();
            detailTips.add(keyValue("trade_records", "交易记录", ""));
            if (asset.transferOrderId == 0) {
                detailTips.add(kv("transfer_info", "子女年龄增长，建议调仓降低风险", asset.card == null ? ""
                        : base + "/page/education_transfer?asset_id=" + asset.id, asset.card == null ? "1" : "3"));
            } else {
                detailTips.add(kv("transfer_info", "调仓确认中，预计2个交易日完成", "", "2"));
                detailTips.add(keyValue("tobe_confirm_asset", "1笔交易待确认", ""));
                JsonObject transfer = new JsonObject();
                transfer.addProperty("order_id", asset.transferOrderId);
                transfer.addProperty("order_type", "portfolio_transfer");
                transfer.addProperty("order_description", "调仓");
                transfer.addProperty("product_name", asset.name);
                transfer.addProperty("description", "确认中");
                JsonArray pending = new JsonArray();
                pending.add(transfer);
                a.add("tobe_confirmed", pending);
            }
            // its plan: the button opens the plan's page, or while the plan is stopped (its card unbound) restarts it
            if (planPaused(asset.planId)) {
                detailTips.add(keyValue("portfolio_plan_status", "pause", "计划已暂停"));
                detailTips.add(kv("button", "重启计划", "", "1"));
            } else {
                detailTips.add(keyValue("button", "计划说明", base + "/page/product_" + asset.productId));
            }
            a.addProperty("portfolio_education_id", asset.planId);
            a.add("asset_detail_tips", detailTips);
        } else if (asset.planId > 0) {
            // a portfolio asset names its plan; the plan info's title ("modify_plan") opens the plan's detail
            boolean house = asset.channel.equals("portfolio_house");
            a.addProperty(house ? "portfolio_house_id" : "portfolio_pension_id", asset.planId);
            JsonArray infos = new JsonArray();
            infos.add(kv("name", house ? "购房计划" : "养老计划", "查看计划", "modify_plan"));
            infos.add(keyValue("amount", "已投入(元)", yuan(asset.amount)));
            JsonObject info = new JsonObject();
            info.add("infos", infos);
            JsonArray planInfo = new JsonArray();
            planInfo.add(info);
            a.add("plan_asset_info", planInfo);
        }
        return a;
    }

    /** A fund asset's detail: its holding and yesterday's yield, buttons, dividend mode, plans and buys to be confirmed. */
    private JsonObject fundAssetJson(User user, Asset asset) {
        JsonObject a = assetJson(asset);
        a.addProperty("fund_type", asset.fundType);
        // the fund's holding is split in shares, one per buy with its card; a redeem chooses the share (its card)
        long holding = 0, yield = 0;
        JsonArray shares = new JsonArray();
        for (Asset share : user.assets) {
            if (share.productId == asset.productId) {
                holding += share.amount;
                yield += dailyYield(share);
                JsonObject item = keyValue(String.valueOf(share.id), share.card != null ? cardName(share.card) : "余额账户",
                        "可赎回[" + yuan(share.amount) + "]元");
                item.addProperty("extra", "1");
                shares.add(item);
            }
        }
        a.add("share_list", shares);
        JsonArray tips = new JsonArray();
        JsonObject total = keyValue("total_amount", "持有金额(元)", yuan(holding));
        total.addProperty("extra", "日收益 " + yuan(yield) + "元");
        tips.add(total);
        tips.add(keyValue("buy_button", "买入", ""));
        tips.add(keyValue("redeem_button", "赎回", ""));
        if (products.get(asset.productId).has("redeem_on_page")) {
            tips.add(keyValue("fund_intro", "赎回说明", base + "/page/fund_redeem?asset_id=" + asset.id));
        }
        JsonArray confirming = new JsonArray();
        for (Order order : paidOrders(user)) {
            if (order.kind.equals("buy") && order.productId == asset.productId && order.at.startsWith(asset.date)) {
                JsonObject o = new JsonObject();
                o.addProperty("order_id", order.id);
                o.addProperty("amount", order.amount);
                o.addProperty("status", 521);
                o.addProperty("order_type", "fund_purchase");
                o.addProperty("description", "买入" + yuan(order.amount) + "元确认中");
                o.addProperty("create_at", order.at);
                o.addProperty("product_name", asset.name);
                o.addProperty("detail_url", base + "/page/fund_order_" + order.id + "?asset_id=" + asset.id);
                confirming.add(o);
            }
        }
        if (confirming.size() > 0) {
            tips.add(keyValue("tobe_confirm_asset", "[" + confirming.size() + "]笔交易待确认", ""));
            a.add("tobe_confirmed", confirming);
        }
        a.add("asset_detail_tips", tips);
        a.add("share_dividends_list", dividendsPerCard(user, asset));
        a.add("auto_invest", autoInvestJson(user, asset));
        return a;
    }

    /** A fund's or combination's auto-invest entry: the user's running plans of its product counted in extra. */
    private JsonObject autoInvestJson(User user, Asset asset) {
        int plans = 0;
        for (Order order : orders.values()) {
            if (order.user == user && order.productId == asset.productId && order.status.equals("plan")) {
                plans++;
            }
        }
        JsonObject autoInvest = keyValue("auto_invest", "定投", plans > 0 ? "定投计划" : "定投");
        autoInvest.addProperty("extra", String.valueOf(plans));
        return autoInvest;
    }

    /** A fund's dividend mode, one entry per card it is held on (its first share there; the card's bank in unit). */
    private static JsonArray dividendsPerCard(User user, Asset asset) {
        JsonArray list = new JsonArray();
        java.util.Set<Card> cards = new java.util.HashSet<>();
        for (Asset share : user.assets) {
            if (share.productId == asset.productId && cards.add(share.card)) {
                JsonObject dividend = kv(String.valueOf(share.id), "分红方式", dividendName(share.dividend), "1");
                dividend.addProperty("unit", share.card != null ? paybackCardName(share) : "余额账户");
                list.add(dividend);
            }
        }
        return list;
    }

    /** A fund combination's detail: its holding, the funds in it at their weights, and the rebalance when one is due. */
    private JsonObject combinationAssetJson(User user, Asset asset) {
        JsonObject a = assetJson(asset);
        a.addProperty("fund_type", asset.fundType);
        JsonArray tips = new JsonArray();
        tips.add(keyValue("total_amount", "持有金额(元)", yuan(asset.amount)));
        tips.add(keyValue("buy_button", "申购", ""));
        tips.add(keyValue("redeem_button", "赎回", ""));
        JsonObject shift = keyValue("combination_tip", "组合持仓", "一键调仓");
        shift.addProperty("extra", asset.transferredAt == null ? "1" : "0");
        tips.add(shift);
        if (asset.transferredAt != null) {
            tips.add(keyValue("transfer_records", "调仓记录", ""));
        }
        a.add("asset_detail_tips", tips);
        JsonArray funds = new JsonArray();
        for (JsonElement e : products.get(asset.productId).getAsJsonArray("combination")) {
            JsonObject fund = e.getAsJsonObject();
            int weight = fund.get(asset.transferredAt == null ? "weight" : "target_weight").getAsInt();
            JsonObject item = keyValue(fund.get("product_id").getAsString(), fund.get("name").getAsString(), weight + "%");
            item.addProperty("extra", yuan(asset.amount * weight / 100));
            funds.add(item);
        }
        a.add("asset_tips", funds);
        a.add("auto_invest", autoInvestJson(user, asset));
        return a;
    }

    /** The funds of a combination at their weights now (target false) or after the rebalance (target true). */
    private JsonArray combinationStatus(Asset asset, boolean target) {
        JsonArray status = new JsonArray();
        for (JsonElement e : products.get(asset.productId).getAsJsonArray("combination")) {
            JsonObject fund = e.getAsJsonObject();
            int weight = fund.get(target ? "target_weight" : "weight").getAsInt();
            JsonObject item = keyValue("fund", yuan(asset.amount * weight / 100) + "元", fund.get("name").getAsString());
            item.addProperty("extra", weight + "%");
            status.add(item);
        }
        return status;
    }

    /**
     * What the assets (all, or all but the funds) earned, in cents: yesterday (those bought before today), since
     * each was bought (the held ones), and with the assets paid back.
     */
    private static long[] earnings(User user, boolean withFunds) {
        long[] earned = new long[3];
        for (Asset asset : user.assets) {
            long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(asset.date), today());
            if ((withFunds || !asset.channel.startsWith("fund")) && days > 0) {
                earned[0] += dailyYield(asset);
                earned[1] += dailyYield(asset) * days;
            }
        }
        for (Asset asset : user.paidBack) {
            earned[2] += withFunds || !asset.channel.startsWith("fund") ? asset.paidInterest : 0;
        }
        return earned;
    }

    /** Yesterday's yield of the assets whose channel starts with the given one (those bought before today), in cents. */
    private static long lastDayYield(User user, String channel) {
        long yield = 0;
        for (Asset asset : user.assets) {
            yield += asset.channel.startsWith(channel) ? lastDayYield(asset) : 0;
        }
        return yield;
    }

    private static long lastDayYield(Asset asset) {
        return java.time.LocalDate.parse(asset.date).isBefore(today()) ? dailyYield(asset) : 0;
    }

    /** A tile of the 我的 tab with its yesterday's earnings beside its total; a gain shows with its sign. */
    private static JsonObject withInterest(JsonObject tile, long cents) {
        tile.getAsJsonArray("category_items").add(keyValue("interest", "昨日收益(元)", (cents > 0 ? "+" : "") + yuan(cents)));
        return tile;
    }

    /** The yield of one day: the holding at the fund's annual rate (basis points) over 365 days, in cents. */
    private static long dailyYield(Asset asset) {
        return asset.amount * asset.annualRate / (10000L * 365);
    }

    private static String dividendName(String mode) {
        return "cash".equals(mode) ? "现金分红" : "红利再投资";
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

    // --- the home, product, pension and more screens: the paths served in this block, and what they compute ---

    /** The pension articles, in their order: article id, theme, title (the ids /pension/plan/article serves). */
    private static final Object[][] ARTICLES = {
            {1L, "养老规划", "养老要趁早"},
            {2L, "理财常识", "复利的力量"},
    };
    /** How often each article was opened: article id → reads. */
    private final Map<Long, Integer> articleReads = new HashMap<>();
    /** The day each user received the daily lesson award: user id → yyyy-MM-dd. */
    private final Map<Long, String> dailyAwards = new HashMap<>();
    /** The share tokens handed out with the invite shares: token → the user id and the channels the share was reported from. */
    private final Map<String, Object[]> shareTokens = new HashMap<>();
    /** The users who asked for a plan consultation: user id → when. */
    private final Map<Long, String> consults = new HashMap<>();

    /** The answer of a path served in this block, or null for the other paths. */
    private JsonObject homeAndMore(String path, Map<String, String> p) {
        User user = sessions.get(p.get("session_id"));
        switch (path) {
            case "/tasklist":
                return taskList(user);
            case "/pension/plan/article/list": {
                // the articles by theme, each with its likes and reads; user_like for the user asking
                String reader = p.getOrDefault("user_id", "0");
                JsonArray content = new JsonArray();
                Map<String, JsonArray> themes = new LinkedHashMap<>();
                for (int i = 0; i < ARTICLES.length; i++) {
                    long id = (Long) ARTICLES[i][0];
                    java.util.Set<String> likes = articleLikes.getOrDefault(id, java.util.Collections.emptySet());
                    JsonObject article = new JsonObject();
                    article.addProperty("article_id", id);
                    article.addProperty("title", (String) ARTICLES[i][2]);
                    article.addProperty("cover", art(240, 160, 0x1e88e5 + 0x202020 * i));
                    article.addProperty("article_index", i + 1);
                    article.addProperty("like_num", likes.size());
                    article.addProperty("read_num", articleReads.getOrDefault(id, 0));
                    article.addProperty("user_like", likes.contains(reader) ? 1 : 0);
                    themes.computeIfAbsent((String) ARTICLES[i][1], t -> new JsonArray()).add(article);
                }
                int reads = 0;
                for (int count : articleReads.values()) {
                    reads += count;
                }
                for (Map.Entry<String, JsonArray> theme : themes.entrySet()) {
                    JsonObject category = new JsonObject();
                    category.addProperty("theme", theme.getKey());
                    category.add("articles", theme.getValue());
                    content.add(category);
                }
                JsonArray summary = new JsonArray();
                summary.add(keyValue("article_count", "文章", String.valueOf(ARTICLES.length)));
                summary.add(keyValue("read_count", "阅读", String.valueOf(reads)));
                JsonObject r = ok();
                r.addProperty("title", "养老知识");
                r.add("summary", summary);
                r.add("content", content);
                return r;
            }
            case "/share/notify": {
                // a share reported with the token of one of the invite shares; each channel counts once
                Object[] share = shareTokens.get(p.get("token"));
                if (share == null || empty(p.get("target_name"))) {
                    return fail(1, "分享不存在");
                }
                @SuppressWarnings("unchecked")
                java.util.Set<String> channels = (java.util.Set<String>) share[1];
                channels.add(p.get("target_name"));
                JsonObject r = ok();
                r.addProperty("share_count", channels.size());
                return r;
            }
            case "/portfolio/plan/consult/submit": {
                if (user == null) {
                    return notLoggedIn(p);
                }
                boolean first = consults.putIfAbsent(user.id, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())) == null;
                return first ? ok() : fail(1, "已于" + consults.get(user.id) + "提交，顾问会尽快联系您");
            }
            case "/financial/course/daily/award/receive": {
                // the first time a day: a bonus of one yuan (status 1); later that day: already received (status 2)
                if (user == null) {
                    return notLoggedIn(p);
                }
                String today = today().toString();
                boolean first = !today.equals(dailyAwards.put(user.id, today));
                long award = 100, bonusId = nextId;
                if (first) {
                    JsonObject bonus = new JsonObject();
                    bonus.addProperty("bonus_id", nextId++);
                    bonus.addProperty("amount", award);
                    bonus.addProperty("deduct_rate", 100);
                    user.bonuses.add(bonus);
                }
                JsonArray tips = new JsonArray();
                tips.add(keyValue("content", first ? "恭喜获得今日听课奖励" : "今日奖励已领取，明天再来", ""));
                tips.add(keyValue("textOnThePicture", "1元红包，共" + user.bonuses.size() + "个红包", ""));
                tips.add(keyValue("amount", yuan(award) + "元", ""));
                JsonObject button = keyValue("button", "", first ? "去使用" : "知道了");
                // where the red packet is used, as the home tab's coupon entrance
                button.addProperty("unit", first ? base + "/page/discount?callback=discount_productlist&discount=" + bonusId : "");
                tips.add(button);
                JsonObject r = ok();
                r.addProperty("status", first ? 1 : 2);
                r.add("award_tips", tips);
                return r;
            }
            default:
                return null;
        }
    }

    /**
     * The term in days of a product of fixed term as its detail shows it (a due date of the buyer's choice: the shortest
     * term of its rate layers), 0 for the others.
     */
    private static int termDays(JsonObject product) {
        int days = product.get("duration").getAsInt();
        if (product.has("product_intro_items") || !java.util.Arrays.asList("normal", "yuexitong", "yueyingbao", "jiejiegao",
                "crowd_fund", "fangdaibao").contains(product.get("channel").getAsString())) {
            return 0;
        }
        return days > 0 || !product.has("detail_config") ? days : product.getAsJsonObject("detail_config")
                .getAsJsonArray("annual_rate_layers").get(0).getAsJsonObject().get("max_days").getAsInt();
    }

    /**
     * The product as its detail screen shows it: the fields its channel's inflaters read, made from the product's
     * own fields and the orders bought of it, where the data file gives none. A transfer product shows its rate,
     * term, buyers and progress; the others of fixed term (crowd funding, a chosen due date too) their rate, buyers, term,
     * the timeline from today, the introduction, the custody, the interest estimate and the contract; zanqianbao its
     * plans' choices and grids, suixinbao its cells and features, a fund its returns, net value, risk and buying notes,
     * an insurance its insurer, unit and cover, a fund combination its funds by weight and strategy; every product
     * its contract.
     */
    private JsonObject productDetail(JsonObject stored) {
        JsonObject product = stored.deepCopy();
        long id = product.get("product_id").getAsLong();
        String channel = product.get("channel").getAsString();
        int buyers = 0;
        long bought = 0;
        for (Order order : orders.values()) {
            if (order.productId == id && !"created".equals(order.status)) {
                buyers++;
                bought += order.amount;
            }
        }
        JsonArray intro = product.has("product_intro_items") ? product.getAsJsonArray("product_intro_items") : new JsonArray();
        JsonArray tips = new JsonArray();
        if (channel.equals("liquidate") || channel.equals("hjs_liquidate")) {
            long total = product.get("max_amount").getAsLong(), left = product.get("remain_amount").getAsLong();
            intro.add(keyValue("invest_people", "已出借人数", "[" + buyers + "]人"));
            intro.add(kv("invest_progress", "转让进度", "已转让[" + yuan(total - left) + "]元",
                    String.valueOf(total == 0 ? 100 : (total - left) * 100 / total)));
            intro.add(keyValue("product_introduction", "转让说明", product.get("description").getAsString()));
            tips.add(keyValue("duration", "剩余期限", product.get("duration_str").getAsString()));
            tips.add(keyValue("min_amount", "起投金额", yuan(product.get("min_amount").getAsLong()) + "元"));
        } else if (termDays(product) > 0) {
            java.time.LocalDate today = today();
            int days = termDays(product);
            long min = product.get("min_amount").getAsLong();
            product.addProperty("annual_rate_tip", "预期年化利率");
            product.addProperty("order_count_str", "已有[" + buyers + "]人出借，共" + yuan(bought) + "元");
            tips.add(keyValue("min_amount", "起投金额", yuan(min) + "元"));
            tips.add(keyValue("duration", "项目期限", product.get("duration_str").getAsString()));
            intro.add(keyValue("procedure", "今日出借", today.toString()));
            intro.add(keyValue("procedure", "开始计息", today.plusDays(1).toString()));
            intro.add(keyValue("procedure", "到期回款", today.plusDays(1 + days).toString()));
            intro.add(keyValue("intro", "产品说明", product.get("description").getAsString()));
            intro.add(keyValue("intro", "剩余额度", yuan(product.get("remain_amount").getAsLong()) + "元"));
            intro.add(kv("safe", "银行存管", "出借资金由银行存管", art(48, 48, 0x1e88e5)));
            intro.add(kv("estimate", "出借金额", min + "," + min * 5 + "," + min * 10, String.valueOf(min)));
            intro.add(keyValue("estimate_text", "出借", "预计收益"));
            if (!product.has("unit_interest")) {
                // the interest of 100 yuan over the term
                product.addProperty("unit_interest", product.get("annual_rate").getAsInt() / 100.0 * days / 365);
            }
        } else if (channel.equals("zanqianbao")) {
            // each plan: its term on the choice, its rate, term and monthly amount in the grid, a drawn chart
            product.addProperty("annual_rate_tip", "预期年化利率");
            product.addProperty("order_count_str", "已有[" + buyers + "]人加入，共" + yuan(bought) + "元");
            product.addProperty("instruction", product.get("description").getAsString());
            for (JsonElement element : product.getAsJsonObject("zanqianbao").getAsJsonArray("plans")) {
                JsonObject plan = element.getAsJsonObject();
                JsonArray planTips = new JsonArray();
                planTips.add(keyValue("annual_rate", "预期年化", product.get("annual_rate_str").getAsString()));
                planTips.add(keyValue("month_count", "存期", plan.get("month_count").getAsInt() + "个月"));
                planTips.add(keyValue("min_amount", "每月起存", yuan(product.get("min_amount").getAsLong()) + "元"));
                plan.addProperty("prod_intro_choose_tag", plan.getAsJsonObject("choose_period").get("value").getAsString());
                plan.addProperty("prod_intro_pic", art(360, 160, 0xffb300));
                plan.add("intro_tips", planTips);
            }
        } else if (channel.equals("suixinbao")) {
            // the seven-day rate, the amounts and term in three cells, and how it is kept (each with a drawn icon)
            product.addProperty("annual_rate_tip", "七日年化收益率");
            product.addProperty("order_count_str", "已有[" + buyers + "]人存入，共" + yuan(bought) + "元");
            tips.add(keyValue("min_amount", "起投金额", yuan(product.get("min_amount").getAsLong()) + "元"));
            tips.add(keyValue("max_amount", "限额", yuan(product.get("max_amount").getAsLong()) + "元"));
            tips.add(keyValue("duration", "期限", product.get("duration_str").getAsString()));
            intro.add(kv("intro", "随存随取", "随时取出，当日到账", art(48, 48, 0x43a047)));
            intro.add(kv("intro", "按日计息", String.format("每万元日收益%.2f元", product.get("annual_rate").getAsInt() / 365.0),
                    art(48, 48, 0xffb300)));
            intro.add(kv("intro", "银行存管", "资金由银行存管", art(48, 48, 0x1e88e5)));
        } else if (channel.equals("fund")) {
            // the fund's returns (one month, one year) and net value, by its type; its type and risk; the buying notes
            String type = product.get("fund_type").getAsString();
            JsonArray returns = product.getAsJsonArray("returns");
            String risk = type.equals("moneyFund") ? "低风险" : type.equals("bondFund") ? "中低风险" : "中高风险";
            intro.add(kv("recent_rate", "近一年收益", returns.get(2).getAsString(), "%"));
            intro.add(kv("daily_change", "近一月涨跌", returns.get(0).getAsString(), "%"));
            intro.add(kv("newest_net_value", "最新净值", product.get("net_value").getAsString(), ""));
            intro.add(kv("income_ratio", "七日年化", product.get("annual_rate_str").getAsString().replace("%", ""), "%"));
            intro.add(kv("hf_income_ratio", "万份收益", product.get("net_value").getAsString(), "元"));
            intro.add(keyValue("fund_icons", product.get("description").getAsString(), ""));
            intro.add(kv("risk", "风险等级", risk, "f25a2b"));
            intro.add(keyValue("purchase_notes_title", "购买须知", ""));
            intro.add(keyValue("purchase_notes", "起购金额", yuan(product.get("min_amount").getAsLong()) + "元"));
            intro.add(keyValue("purchase_notes", "赎回", product.get("duration_str").getAsString() + "，T+1日到账"));
            // its analysis (a pension / house plan's fund): the company and the manager, with their pages
            intro.add(kv("fund_company", "基金公司", base + "/page/fund_company_" + id, "示例基金管理有限公司"));
            intro.add(kv("fund_manager", "基金经理", base + "/page/fund_manager_" + id, "示例经理 近一年收益[" + returns.get(2).getAsString() + "%]"));
        } else if (channel.equals("insurance")) {
            // the insurer and seller, the unit and risk, the cover period, the features and the disclaimer
            JsonObject info = product.getAsJsonObject("insurance_info");
            String unit = yuan(info.get("unit_amount").getAsLong()) + "元";
            tips.add(keyValue("insurance_company", "承保公司", "示例财产保险股份有限公司"));
            tips.add(keyValue("sales_company", "销售机构", "示例保险经纪有限公司"));
            tips.add(keyValue("min_amount", "每份保费", unit));
            tips.add(keyValue("risk_level", "风险等级", "低"));
            tips.add(keyValue("nav_date", "保障期限：", "自投保次日起" + product.get("duration_str").getAsString()));
            intro.add(keyValue("brief", "", product.get("description").getAsString()));
            intro.add(keyValue("unit_amount", "每份保额", unit));
            intro.add(keyValue("unit_count", "可买份数",
                    info.get("min_unit_count").getAsInt() + "-" + info.get("max_unit_count").getAsInt() + "份"));
            product.addProperty("instruction", info.get("disclaimer").getAsString());
        } else if (channel.equals("fund_combination")) {
            // the funds it holds by weight, its returns, labels and strategy
            JsonArray returns = product.getAsJsonArray("returns");
            StringBuilder mix = new StringBuilder();
            for (JsonElement element : product.getAsJsonArray("combination")) {
                JsonObject fund = element.getAsJsonObject();
                JsonObject held = products.get(fund.get("product_id").getAsLong());
                int weight = fund.get("weight").getAsInt();
                tips.add(kv(fund.get("product_id").getAsString(), fund.get("name").getAsString(), weight + "%",
                        "近一年" + held.getAsJsonArray("returns").get(2).getAsString() + "%"));
                mix.append(mix.length() == 0 ? "" : "，").append(fund.get("name").getAsString()).append(weight).append("%");
            }
            JsonArray listItems = new JsonArray();
            listItems.add(keyValue("annual_rate", "预期年化", product.get("annual_rate_str").getAsString()));
            product.add("product_list_items", listItems);
            intro.add(kv("title_info", product.get("name").getAsString(), "近一年收益" + returns.get(2).getAsString() + "%",
                    art(360, 160, 0x5c6bc0)));
            intro.add(kv("more_info", "了解更多", base + "/page/product_" + id, product.get("description").getAsString()));
            intro.add(kv("yield_rate", "近一年收益率", returns.get(2).getAsString(), "%"));
            intro.add(kv("daily_change", "近一月涨跌", returns.get(0).getAsString(), "%"));
            intro.add(keyValue("fund_icons", "标签", "组合投资," + product.get("duration_str").getAsString()));
            intro.add(keyValue("combination_tip", "组合配置", ""));
            intro.add(kv("strategy", "投资策略", base + "/page/strategy_" + id, "详情"));
            intro.add(keyValue("detail", "当前配置", mix.toString()));
        }
        product.add("product_intro_items", intro);
        if (!product.has("prod_intro_tips") && tips.size() > 0) {
            product.add("prod_intro_tips", tips);
        }
        if (!product.has("product_h5_intro_items")) {
            JsonArray links = new JsonArray();
            links.add(keyValue("contract", "产品合同", base + "/page/contract_" + id));
            product.add("product_h5_intro_items", links);
        }
        return product;
    }

    private static JsonObject redPoint(long id, String type, String desc, long expiredAt) {
        JsonObject point = new JsonObject();
        point.addProperty("notify_id", id);
        point.addProperty("notify_type", type);
        point.addProperty("desc", desc);
        point.addProperty("expired_at", expiredAt);
        return point;
    }

    private static JsonObject notLoggedIn(Map<String, String> p) {
        return empty(p.get("session_id")) ? fail(2, "请先登录") : fail(3, "您的账号已在其他设备登录，请重新登录");
    }

    /** A plain image of the stand-in (see sendArt): width × height in one colour. */
    private String art(int width, int height, int rgb) {
        return base + "/api/art/" + width + "x" + height + "/" + String.format("%06x", rgb & 0xffffff) + ".png";
    }

    /** Sends the image an art() address names, drawn here: a PNG of that size in that colour. */
    private static void sendArt(HttpExchange exchange, String path) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/art/(\\d{1,4})x(\\d{1,4})/([0-9a-f]{6})\\.png").matcher(path);
        if (!m.matches()) {
            StandIns.send(exchange, 404, "text/plain", "no such image");
            return;
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(Integer.parseInt(m.group(3), 16)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * The new user's tasks: register, verify the real name, buy for the first time. A step done is "1", the next
     * one to do "2", the later ones "0"; until the first buy, the button buys the new users' product.
     */
    private JsonObject taskList(User user) {
        String[] names = {"注册", "实名认证", "首次出借"};
        boolean[] done = {user != null, user != null && user.name != null, user != null && !user.assets.isEmpty()};
        JsonArray steps = new JsonArray();
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            String status = done[i] ? "1" : count == i ? "2" : "0";
            count += done[i] && count == i ? 1 : 0;
            steps.add(kv("step_" + (i + 1), names[i], "", status));
        }
        JsonObject r = ok();
        r.addProperty("title", "新手任务 " + count + "/" + names.length);
        r.add("steps", steps);
        r.add("tip", keyValue("tip", count == names.length ? "新手任务已完成" : "完成全部任务可得新手红包", ""));
        if (!done[2]) {
            for (JsonObject product : products.values()) {
                if (product.has("only_new_user") && product.get("can_sell").getAsBoolean()) {
                    r.add("button", keyValue("button", "出借" + product.get("name").getAsString(), product.get("product_id").getAsString()));
                    break;
                }
            }
        }
        return r;
    }

    /** The notification strip of the home tab: the user's assets, or else the fixed-term products on sale in the lists. */
    private JsonObject homeNotification(User user) {
        if (user != null && !user.assets.isEmpty()) {
            return kv("您有" + user.assets.size() + "笔资产在投，共" + yuan(assetTotal(user)) + "元", "assets", "normal", "");
        }
        int onSale = 0, best = 0;
        for (JsonObject product : products.values()) {
            if ("normal".equals(product.get("channel").getAsString()) && product.get("can_sell").getAsBoolean()
                    && product.get("should_display").getAsBoolean()) {
                onSale++;
                best = Math.max(best, product.get("annual_rate").getAsInt());
            }
        }
        return kv(onSale + "款定期产品在售，年化最高" + best / 100 + "." + String.format("%02d", best % 100) + "%", "product_list", "normal", "");
    }

    /**
     * The entrances of the home tab, as in-app links: the products a coupon of the user can be used on, the assets to
     * continue at maturity, the user's pension plan, the auto-invest ranking, the daily check-in page, the pension
     * articles and the pension and house calculators of the portfolio products on sale.
     */
    private JsonArray homeEntrances(User user) {
        JsonArray entrances = new JsonArray();
        if (user != null) {
            for (JsonObject coupon : user.coupons) {
                if ("normal".equals(coupon.get("channel").getAsString())) {
                    entrances.add(keyValue("discount_products", coupon.get("display_name").getAsString() + "券可用产品",
                            base + "/page/discount?callback=discount_productlist&discount=" + coupon.get("coupon_id").getAsString()));
                    break;
                }
            }
            for (Asset asset : user.assets) {
                if ("portfolio_pension".equals(asset.channel) && asset.planId > 0) {
                    // the user's pension plan
                    entrances.add(keyValue("portfolio_pension", "我的养老计划",
                            base + "/page/pension_plan?callback=pension_product&portfolio_pension_id=" + asset.planId));
                    break;
                }
            }
        }
        entrances.add(keyValue("auto_invest_rank", "定投排行榜", base + "/page/auto_invest_rank?callback=auto_invest_rank"));
        if (user != null) {
            entrances.add(keyValue("sign_in", "每日签到", base + "/page/checkin"));
            entrances.add(keyValue("cont_invest", "到期续投", base + "/page/cont_invest?callback=cont_invest"));
        }
        entrances.add(keyValue("article_list", "养老知识" + ARTICLES.length + "篇", base + "/page/articles?callback=article_list"));
        for (String type : planningTypes()) {
            entrances.add(type.equals("portfolio_pension")
                    ? keyValue("pension_calculate", "测一测养老金缺口", base + "/page/pension?callback=pension_calculate")
                    : keyValue("housing_calculate", "算一算买房还差多少", base + "/page/house?callback=housing_calculate"));
        }
        return entrances;
    }

    /** The planning types of the pension and house portfolio products on sale. */
    private List<String> planningTypes() {
        List<String> types = new ArrayList<>();
        for (JsonObject product : products.values()) {
            String channel = product.get("channel").getAsString();
            if ((channel.equals("portfolio_pension") || channel.equals("portfolio_house"))
                    && product.get("can_sell").getAsBoolean() && !types.contains(channel)) {
                types.add(channel);
            }
        }
        return types;
    }

    /** The red packets of a user with bonuses: the home tip, the assets row and the product they are used on; null without bonuses. */
    private JsonArray bonusInfo(User user) {
        if (user.bonuses.isEmpty()) {
            return null;
        }
        long total = 0;
        for (JsonObject bonus : user.bonuses) {
            total += bonus.get("amount").getAsLong();
        }
        JsonArray info = new JsonArray();
        info.add(keyValue("home_page_tip", "您有" + user.bonuses.size() + "个红包共" + yuan(total) + "元待使用", ""));
        info.add(keyValue("assets_tip", "红包", yuan(total)));
        for (JsonObject product : products.values()) {
            if (product.has("coupon_usable") && product.get("can_sell").getAsBoolean()) {
                info.add(keyValue("product", art(600, 800, 0xe53935), product.get("product_id").getAsString()));
                break;
            }
        }
        return info;
    }

    /** The services of the assets tab: liquidating, when the user holds an asset that can be liquidated, and "more". */
    private static JsonArray assetServices(User user) {
        JsonArray services = new JsonArray();
        for (Asset asset : user.assets) {
            if (asset.liquidateFeeRate >= 0) {
                services.add(keyValue("liquidate", "变现", ""));
                break;
            }
        }
        services.add(keyValue("more", "更多", ""));
        return services;
    }

    /**
     * The messages of what happened to the user since the last request: one per new asset (deposit plan, fund
     * combination moved to its weights, continue-invest set, or else the order), per appointment and per bonus.
     * Each event gets its message once; the source names the event.
     */
    private void addEventMessages(User user) {
        java.util.Set<String> sources = new java.util.HashSet<>();
        for (JsonObject message : user.messages) {
            if (message.has("source")) {
                sources.add(message.get("source").getAsString());
            }
        }
        for (Asset asset : user.assets) {
            String id = String.valueOf(asset.id);
            if (asset.channel.equals("zanqianbao")) {
                addMessage(user, sources, "asset:" + id, eventMessage("zanqianbao", "攒钱宝" + asset.name + "存入" + yuan(asset.amount) + "元", id));
            } else {
                addMessage(user, sources, "asset:" + id, eventMessage("order_history", asset.name + "出借" + yuan(asset.amount) + "元成功", id));
            }
            if (asset.transferredAt != null) {
                addMessage(user, sources, "transfer:" + id + ":" + asset.transferredAt, eventMessage("fund_combination_transfer", asset.name + "已调仓至目标比例", id));
            }
            if (asset.contInvestId > 0) {
                addMessage(user, sources, "cont:" + asset.contInvestId, eventMessage("cont_invest", asset.name + "已设置到期续投", id));
            }
            if (asset.channel.startsWith("portfolio_") && asset.card != null && !user.cards.contains(asset.card)) {
                // a plan asset's card unbound: the page about it links to the card change
                JsonObject message = eventMessage("portfolio_card", asset.name + "的回款银行卡已解绑，请更换银行卡", id);
                message.addProperty("link", base + "/page/plan_card?asset_id=" + id);
                addMessage(user, sources, "card:" + id + ":" + asset.card.id, message);
            }
        }
        if (user.appointment != null) {
            addMessage(user, sources, "appointment:" + user.appointment[1], eventMessage("appointment", "预约出借" + yuan(user.appointment[1]) + "元已登记", ""));
        }
        for (JsonObject bonus : user.bonuses) {
            JsonObject message = eventMessage("obtain_bonus", "获得" + yuan(bonus.get("amount").getAsLong()) + "元红包", "");
            message.addProperty("link", base + "/page/bonus?bonus_id=" + bonus.get("bonus_id").getAsString());
            addMessage(user, sources, "bonus:" + bonus.get("bonus_id").getAsString(), message);
        }
    }

    private JsonObject eventMessage(String type, String text, String assetId) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("message", text);
        message.addProperty("asset_id", assetId);
        message.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        message.addProperty("read", false);
        return message;
    }

    private void addMessage(User user, java.util.Set<String> sources, String source, JsonObject message) {
        if (sources.add(source)) {
            message.addProperty("notification_id", nextId++);
            message.addProperty("source", source);
            user.messages.add(message);
        }
    }
}
