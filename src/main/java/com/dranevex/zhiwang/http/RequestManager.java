/*
 * Central Volley setup and request pipeline. init builds one shared queue, an image cache, an
 * ImageLoader over both and the fixed headers, and every other entry point assumes it has already
 * run. Requests flow from request to requestForActivity to requestWithTagAndTimeout. That last
 * method tags the request, sets retries, encrypts sensitive params in place through RsaUtil, signs
 * them into the URL, decides caching by URL and queues the request. clearCache repeats the
 * encrypt-and-sign steps on a throwaway request to compute the same cache key and remove its
 * entry.
 */
package com.dranevex.zhiwang.http;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.util.ChannelUtil;
import com.dranevex.zhiwang.util.ImageCache;
import com.dranevex.zhiwang.util.Log;
import com.dranevex.zhiwang.util.RsaUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RequestManager {
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static Map<String, String> commonHeaders;
    public static String noCancelTag = "need_not_cancel";
    private static ImageCache imageCache;

    private RequestManager() {

    }

    /**
     * Must run before getRequestQueue or getImageLoader, which otherwise throw
     * IllegalStateException; getCommonHeaders and getImageCache return null until then.
     */
    public static void init(Application application) {
        requestQueue = Volley.newRequestQueue(application.getApplicationContext(), new QxfHurlStack());
        imageCache = new ImageCache(application.getApplicationContext());
        // The ImageLoader sends image requests through the same queue and looks them up in
        // imageCache.
        imageLoader = new ImageLoader(requestQueue, imageCache);
        initCommonHeaders();
    }

    private static void initCommonHeaders() {
        // Headers are built once from QxfApplication values read at init time, so userAgent and
        // deviceGuid must already be set or the headers hold null.
        commonHeaders = new HashMap<>();
        commonHeaders.put("User-Agent", QxfApplication.userAgent);
        commonHeaders.put("Connection", "Keep-Alive");
        commonHeaders.put("Charset", "UTF-8");
        commonHeaders.put("platform", "android");
        commonHeaders.put("platform_version", Build.VERSION.RELEASE);
        commonHeaders.put("device_guid", QxfApplication.deviceGuid);
        commonHeaders.put("version_code", String.valueOf(123));
        commonHeaders.put("version_name", "5.8.2");
    }

    public static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            throw new IllegalStateException("request queue not initialized");
        }
        return requestQueue;
    }

    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            throw new IllegalStateException("image loader not initialized");
        }
        return imageLoader;
    }

    public static Map<String, String> getCommonHeaders() {
        return commonHeaders;
    }

    public static void request(int method, String url, Map<String, String> params, QxfResponseListener<JSONObject> listener) {
        requestForActivity(method, url, params, listener, 30000);
    }

    public static void requestWithTag(String tag, int method, String url, Map<String, String> params, QxfResponseListener<JSONObject> listener) {
        requestWithTagAndTimeout(tag, method, url, params, listener, 30000);
    }

    public static void requestForActivity(int method, String url, Map<String, String> params, QxfResponseListener<JSONObject> listener, int timeout) {
        // The tag is the foreground activity's class name; with no current activity the tag is
        // null and setTag is skipped below.
        String activityName = BaseActivity.currentActivity == null ? null : BaseActivity.currentActivity.getClass().getName();
        requestWithTagAndTimeout(activityName, method, url, params, listener, timeout);
    }

    public static void requestWithTagAndTimeout(String tag, int method, String url, Map<String, String> params, QxfResponseListener<JSONObject> listener, int timeout) {
        QxfRequest request = new QxfRequest(method, url, listener);
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        // The timeout and retry count come from the caller and from getRetryCount; the third
        // argument is always 0 here.
        request.setRetryPolicy(new QxfRetryPolicy(timeout, getRetryCount(url), 0));
        // Encryption must come before signing so the signature and URL carry the encrypted values;
        // params is changed in place, so callers must pass a mutable, non-null map.
        encryptSensitiveParams(params);
        request.signAndBuildUrl(params);
        // Only URLs with a positive cache duration in URLConfig are cached; a duration of zero or
        // below turns caching off.
        request.setShouldCache(URLConfig.getCacheDuration(url) > 0);
        RequestQueue queue = getRequestQueue();
        // The cache key is read only after signAndBuildUrl, the same order clearCache relies on to
        // find this entry.
        Log.debug("cache key: " + request.getCacheKey());
        queue.add(request);
    }

    /**
     * 获取超时请求之后的重试次数
     */
    public static int getRetryCount(String url) {
        // Matches the full URL, ignoring case. Example: payDoUrl or fundAuthCodeSendUrl gives 0
        // retries, so a timed-out payment or SMS call is not resent, while homepageUrl gives 1.
        boolean isPaymentOrSmsUrl = URLConfig.payDoUrl.equalsIgnoreCase(url) ||
                URLConfig.paySmsUrl.equalsIgnoreCase(url) ||
                URLConfig.paySmsResendUrl.equalsIgnoreCase(url) ||
                URLConfig.fundAuthCodeVerifyUrl.equalsIgnoreCase(url) ||
                URLConfig.fundAuthCodeSendUrl.equalsIgnoreCase(url) ||
                URLConfig.fundAutoInvestSmsUrl.equalsIgnoreCase(url) ||
                URLConfig.fundAutoInvestDoUrl.equalsIgnoreCase(url);
        return isPaymentOrSmsUrl ? 0 : 1;
    }

    /**
     * Each of the six listed fields that is present is replaced by RsaUtil.encryptToBase64 of its
     * default-charset bytes, and encrypt_type records whether any field was handled. A present key
     * mapped to null throws NullPointerException at getBytes.
     */
    private static void encryptSensitiveParams(Map<String, String> params) {
        boolean isPasswordEncrypted = false;
        // 加密登录和注册密码
        if (params.containsKey("password")) {
            String srcPwd = params.get("password");
            String destPwd = RsaUtil.encryptToBase64(srcPwd.getBytes());
            params.put("password", destPwd);

            isPasswordEncrypted = true;
        }

        // 加密交易密码
        if (params.containsKey("trade_password")) {
            String srcPwd = params.get("trade_password");
            String destPwd = RsaUtil.encryptToBase64(srcPwd.getBytes());
            params.put("trade_password", destPwd);
            isPasswordEncrypted = true;
        }

        // 加密银行卡号
        if (params.containsKey("bank_card_number")) {
            String srcPwd = params.get("bank_card_number");
            String destPwd = RsaUtil.encryptToBase64(srcPwd.getBytes());
            params.put("bank_card_number", destPwd);
            isPasswordEncrypted = true;
        }

        // 加密身份证
        if (params.containsKey("id_card_number")) {
            String srcPwd = params.get("id_card_number");
            String destPwd = RsaUtil.encryptToBase64(srcPwd.getBytes());
            params.put("id_card_number", destPwd);
            isPasswordEncrypted = true;
        }

        // 加密新密码
        if (params.containsKey("new_password")) {
            String srcPwd = params.get("new_password");
            String destPwd = RsaUtil.encryptToBase64(srcPwd.getBytes());
            params.put("new_password", destPwd);
            isPasswordEncrypted = true;
        }

        // 加密旧密码
        if (params.containsKey("old_password")) {
            String srcPwd = params.get("old_password");
            String destPwd = RsaUtil.encryptToBase64(srcPwd.getBytes());
            params.put("old_password", destPwd);
            isPasswordEncrypted = true;
        }

        // The insurance_secret_code value is left as is; its presence alone sets encrypt_type to
        // 1.
        if (params.containsKey("insurance_secret_code")) {
            isPasswordEncrypted = true;
        }

        // encrypt_type is always written as "1" or "0", so it is part of every signed request.
        // Example: {user_id, password} becomes {user_id, encrypted password, encrypt_type=1}, and
        // {user_id} gains encrypt_type=0.
        if (isPasswordEncrypted) {
            params.put("encrypt_type", "1");
        } else {
            params.put("encrypt_type", "0");
        }
    }

    public static void clearCache(String url, Map<String, String> params) {
        // The no-op listener exists only so the request can be constructed; the request is never
        // queued and serves only to compute the cache key.
        QxfRequest request = new QxfRequest(Request.Method.GET, url, new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        // These are the same encrypt-then-sign steps as in requestWithTagAndTimeout, so the key
        // matches a request made with equal params; params also gains encrypt_type.
        encryptSensitiveParams(params);
        request.signAndBuildUrl(params);
        String key = request.getCacheKey();
        getRequestQueue().getCache().remove(key);
        Log.debug("clear cache: " + key);
    }

    public static Map<String, String> getCommonParams() {
        // A new TreeMap is created on each call, so callers can add their own params, and
        // iteration follows key order.
        Map<String, String> params = new TreeMap<>();
        User user = QxfApplication.getCurrentUser();
        // Logged-out users send user_id 0 and no session_id.
        if (user != null) {
            params.put("user_id", String.valueOf(user.user_id));
            params.put("session_id", QxfApplication.getSessionId());
        } else {
            params.put("user_id", "0");
        }
        params.put("device_model", Build.MODEL);
        params.put("device_guid", QxfApplication.deviceGuid);
        params.put("channel", ChannelUtil.getChannelName(QxfApplication.instance.getApplicationContext(), "dranevex"));

        return params;
    }

    public static ImageCache getImageCache() {
        return imageCache;
    }
}
