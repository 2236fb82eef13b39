/*
 * Each request method builds its parameters the same way: it takes
 * RequestManager.getCommonParams(), adds its own fields as strings, and hands the map, an HTTP
 * method and a URLConfig address to RequestManager.request, whose answer reaches the caller's
 * listener as a JSONObject. The class keeps no state, and the short overloads only fill in
 * defaults and delegate. Two flows need calls in order. Setting a trade password calls
 * verifyLoginPassword(password) first, and the realname_session_id it returns goes into
 * setTradePassword. A forgotten trade password calls resetTradePasswordByIdentity first, and its
 * realname_session_id goes into resetTradePassword.
 */
package com.dranevex.zhiwang.http;

import android.util.Base64;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.AssetParams;
import com.dranevex.zhiwang.util.FileFactory;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Account requests: phone check, SMS / voice codes, register, login, logout, the user record,
 * login and trade passwords, real name, bank accounts and the avatar.
 * Passwords come in already MD5'd (Md5Util.md5WithSalt); RequestManager RSA-encrypts the
 * password, trade_password, new_password, old_password, id_card_number and bank_card_number
 * params before sending. Requests with these params go by POST, so they travel in the headers and
 * not in the URL.
 */
public class UserHttper {

    /** 检查手机号是否注册（登录、忘记密码），需要时返回图形验证码 */
    public static void checkPhone(String phone, String captcha, String registerType, int type, QxfResponseListener<JSONObject> responseListener) {
        // Adds the phone-check fields to the common parameters; type goes out as its decimal
        // string, so 1 is sent as "1".
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("phone", phone);
        params.put("captcha", captcha);
        params.put("register_type", registerType);
        params.put("type", String.valueOf(type));
        RequestManager.request(Request.Method.GET, URLConfig.userExistSmsUrl, params, responseListener);
    }

    /**
     * Plain check with no captcha and no register type, always sending type 1.
     */
    public static void checkPhone(String phone, QxfResponseListener<JSONObject> responseListener) {
        checkPhone(phone, null, null, 1, responseListener);
    }

    /** 注册短信验证码 */
    public static void sendSmsCode(String phone, String captcha, String registerType, QxfResponseListener<JSONObject> responseListener) {
        // Uses the same userSmsUrl as verifyCode; this call sends captcha and register_type, while
        // verifyCode sends type instead.
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("phone", phone);
        params.put("captcha", captcha);
        params.put("register_type", registerType);
        RequestManager.request(Request.Method.GET, URLConfig.userSmsUrl, params, responseListener);
    }

    /** 语音验证码：type 0 注册，1 登录验证 */
    public static void requestVoiceCode(String phone, String registerType, int type, QxfResponseListener<JSONObject> responseListener) {
        // Unlike checkPhone, no captcha is sent here, only phone, register_type and type.
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("phone", phone);
        params.put("register_type", registerType);
        params.put("type", String.valueOf(type));
        RequestManager.request(Request.Method.GET, URLConfig.userExistVoiceAuthUrl, params, responseListener);
    }

    /** 找回密码的短信验证码：type 2 登录密码，3 交易密码 */
    public static void verifyCode(String phone, int type, QxfResponseListener<JSONObject> responseListener) {
        // The type number picks which password the code is for, so 2 or 3 must be passed as
        // documented above.
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("phone", phone);
        params.put("type", String.valueOf(type));
        RequestManager.request(Request.Method.GET, URLConfig.userSmsUrl, params, responseListener);
    }

    /**
     * The SMS code goes under the key verify_code, the same key resetLoginPassword and
     * resetTradePasswordByIdentity use for their codes.
     */
    public static void register(String phone, String password, String smsCode, String registerType, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("phone", phone);
        params.put("password", password);
        params.put("verify_code", smsCode);
        params.put("register_type", registerType);
        RequestManager.request(Request.Method.POST, URLConfig.userRegisterUrl, params, responseListener);
    }

    /**
     * Registration without a register type passes null for it.
     */
    public static void register(String phone, String password, String smsCode, QxfResponseListener<JSONObject> responseListener) {
        register(phone, password, smsCode, null, responseListener);
    }

    /** code: 语音验证码，没有时为 null */
    public static void login(String phone, String password, String code, QxfResponseListener<JSONObject> responseListener) {
        // A login without a voice code still puts voice_code into the map, with a null value.
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("phone", phone);
        params.put("password", password);
        params.put("voice_code", code);
        RequestManager.request(Request.Method.POST, URLConfig.userLoginUrl, params, responseListener);
    }

    public static void login(String phone, String password, QxfResponseListener<JSONObject> responseListener) {
        login(phone, password, null, responseListener);
    }

    /**
     * Logout sends only the common parameters.
     */
    public static void logout(QxfResponseListener<JSONObject> responseListener) {
        RequestManager.request(Request.Method.GET, URLConfig.userLogoutUrl, RequestManager.getCommonParams(), responseListener);
    }

    /** 最新的用户信息，返回 {user} */
    public static void requestUserInfo(QxfResponseListener<JSONObject> responseListener) {
        // The answer's user object is the one parsed into User.
        RequestManager.request(Request.Method.GET, URLConfig.userUrl, RequestManager.getCommonParams(), responseListener);
    }

    /**
     * Uses the same old_password and new_password keys as modifyTradePassword, so only the URL
     * tells a login-password change from a trade-password change.
     */
    public static void modifyPassword(String oldPassword, String newPassword, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        RequestManager.request(Request.Method.POST, URLConfig.userLoginPwdChangeUrl, params, responseListener);
    }

    /**
     * The new login password goes under new_password, and the id card number and SMS code are sent
     * with it in a single request.
     */
    public static void resetLoginPassword(String password, String smsCode, String idCardNumber, String phone, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("new_password", password);
        params.put("verify_code", smsCode);
        params.put("id_card_number", idCardNumber);
        params.put("phone", phone);
        RequestManager.request(Request.Method.POST, URLConfig.userLoginForgetPasswordUrl, params, responseListener);
    }

    /** 验证登录密码（解锁、账户保护） */
    public static void verifyLoginPassword(String userId, String password, QxfResponseListener<JSONObject> responseListener) {
        // user_id is sent as the caller's string, not a number; this overload posts to the
        // login-password check URL, while the one-argument overload posts to the trade-password
        // set-auth URL.
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", userId);
        params.put("password", password);
        RequestManager.request(Request.Method.POST, URLConfig.userLoginPwdCheckUrl, params, responseListener);
    }

    /** 设置交易密码前验证登录密码，返回 realname_session_id */
    public static void verifyLoginPassword(String password, QxfResponseListener<JSONObject> responseListener) {
        // Step one of setting a trade password; keep the realname_session_id from the answer for
        // setTradePassword.
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("password", password);
        RequestManager.request(Request.Method.POST, URLConfig.userTradePwdSetAuthUrl, params, responseListener);
    }

    /**
     * Step two: realnameSessionId must be the value from verifyLoginPassword(password).
     */
    public static void setTradePassword(String tradePassword, String realnameSessionId, String phone, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("trade_password", tradePassword);
        params.put("realname_session_id", realnameSessionId);
        params.put("phone", phone);
        RequestManager.request(Request.Method.POST, URLConfig.userTradePwdSetUrl, params, responseListener);
    }

    public static void verifyTradePassword(String tradePassword, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("trade_password", tradePassword);
        RequestManager.request(Request.Method.POST, URLConfig.userTradePwdChangeAuthUrl, params, responseListener);
    }

    public static void modifyTradePassword(String oldPassword, String newPassword, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        RequestManager.request(Request.Method.POST, URLConfig.userTradePwdChangeUrl, params, responseListener);
    }

    /** 忘记交易密码：身份证、银行卡和短信验证码，返回 realname_session_id */
    public static void resetTradePasswordByIdentity(String idCardNumber, String bankCardNumber, String smsCode, QxfResponseListener<JSONObject> responseListener) {
        // Step one of a forgotten trade password; the id card number sent here is sent again in
        // resetTradePassword, together with the returned session id.
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("id_card_number", idCardNumber);
        params.put("bank_card_number", bankCardNumber);
        params.put("verify_code", smsCode);
        RequestManager.request(Request.Method.POST, URLConfig.userTradePwdForgetAuthUrl, params, responseListener);
    }

    /**
     * Step two: realnameSessionId comes from resetTradePasswordByIdentity.
     */
    public static void resetTradePassword(String tradePassword, String realnameSessionId, String idCardNumber, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("trade_password", tradePassword);
        params.put("realname_session_id", realnameSessionId);
        params.put("id_card_number", idCardNumber);
        RequestManager.request(Request.Method.POST, URLConfig.userTradePwdForgetSetUrl, params, responseListener);
    }

    public static void verifyRealName(String name, String idCardNumber, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("name", name);
        params.put("id_card_number", idCardNumber);
        RequestManager.request(Request.Method.POST, URLConfig.userRealnameUrl, params, responseListener);
    }

    /** 用户可用的银行卡，返回 user_bank_accounts 和 alert */
    public static void requestUserBankAccounts(AssetParams assetParams, QxfResponseListener<JSONObject> responseListener) {
        // assetParams is read without a null check, so it must not be null.
        Map<String, String> params = RequestManager.getCommonParams();
        // Each id is sent only when it is positive, so 0 means absent. For example assetId 12 with
        // every other id 0 and null strings sends only asset_id=12 beyond the common parameters.
        if (assetParams.assetId > 0) params.put("asset_id", String.valueOf(assetParams.assetId));
        if (assetParams.productId > 0) params.put("product_id", String.valueOf(assetParams.productId));
        if (assetParams.portfolioHouseId > 0) params.put("portfolio_house_id", String.valueOf(assetParams.portfolioHouseId));
        if (assetParams.portfolioPensionId > 0) params.put("portfolio_pension_id", String.valueOf(assetParams.portfolioPensionId));
        if (assetParams.from != null) params.put("from", assetParams.from);
        if (assetParams.purchaseType != null) params.put("purchase_type", assetParams.purchaseType);
        RequestManager.request(Request.Method.GET, URLConfig.userBankCardsUrl, params, responseListener);
    }

    /** 上传头像：文件内容 Base64 (URL_SAFE) 放在 image 参数里 */
    public static void uploadAvatar(File file, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        // The whole file is read into memory and encoded. URL_SAFE uses '-' and '_' in place of
        // '+' and '/', and NO_WRAP leaves out line breaks, so the value is one unbroken string.
        params.put("image", Base64.encodeToString(FileFactory.readFileBytes(file), Base64.URL_SAFE | Base64.NO_WRAP));
        RequestManager.request(Request.Method.POST, URLConfig.imageUploadUrl, params, responseListener);
    }

    /** 下载头像，返回 image (Base64 URL_SAFE) 和 updated_at */
    public static void fetchAvatar(QxfResponseListener<JSONObject> responseListener) {
        // Decode the returned image with the same URL_SAFE flag, or the '-' and '_' characters
        // will not map back.
        RequestManager.request(Request.Method.GET, URLConfig.imageDownloadUrl, RequestManager.getCommonParams(), responseListener);
    }
}
