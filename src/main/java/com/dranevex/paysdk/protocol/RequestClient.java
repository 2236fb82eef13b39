/*
 * Serializes SDK requests into an encrypted envelope and sends them by POST through one shared
 * HTTP client. getInstance must run first, because it creates the singleton and sets the static
 * client, base URL and context that post and buildRequest read. buildRequest copies a flat JSON
 * object into a sorted map for signing and adds the signature to that object. It then wraps the
 * object with app metadata and fixed protocol fields, and encrypts and Base64-encodes the whole
 * envelope. The app metadata is gathered once per instance, and its JSON form is cached in a
 * static field.
 */
package com.dranevex.paysdk.protocol;

import android.content.Context;

import com.dranevex.paysdk.PaySdk;
import com.dranevex.paysdk.bean.AppInfoBean;
import com.dranevex.paysdk.crypto.AesCipher;
import com.dranevex.paysdk.crypto.Base64Util;
import com.dranevex.paysdk.crypto.SignUtil;
import com.dranevex.paysdk.http.HttpClient;
import com.dranevex.paysdk.http.HttpMethod;
import com.dranevex.paysdk.http.HttpTask;
import com.dranevex.paysdk.http.RequestParams;
import com.dranevex.paysdk.http.ResponseCallback;
import com.dranevex.paysdk.util.DeviceInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RequestClient {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile RequestClient instance;

    /**
     * Prefix for every POST uri, set once in getInstance; a system property overrides the default
     * that PaySdk.debugMode chooses.
     */
    private static String baseUrl;

    private static HttpClient httpClient;

    /**
     * Static cache of the appInfo JSON, rebuilt only while it is null or empty.
     */
    private static JSONObject cachedAppInfo;

    /**
     * Holds the context from the first getInstance call; contexts passed to later calls are
     * ignored.
     */
    private static Context context;

    private AppInfoBean appInfoBean;

    private RequestClient() {
    }

    /**
     * Only the first call initializes the static fields; every later call returns the same
     * instance.
     */
    public static RequestClient getInstance(Context context) {
        if (null == instance) {
            synchronized (RequestClient.class) {
                if (null == instance) {
                    instance = new RequestClient();
                    httpClient = new HttpClient();
                    httpClient.setTimeout(60000);
                    baseUrl = System.getProperty("zhiwang.cashier.url", PaySdk.debugMode
                            ? "http://203.0.113.83:8050/cashier/sdkpay/" : "https://checkout.example/cashier/sdkpay/");
                    RequestClient.context = context;
                }
            }
        }
        return instance;
    }

    /**
     * The uri is appended to baseUrl as is, so it must not repeat the prefix.
     */
    public static HttpTask post(String uri, RequestParams params,
                                ResponseCallback responseCallback) {
        return httpClient.request(HttpMethod.POST, baseUrl + uri, params,
                responseCallback);
    }

    /**
     * Reads appInfoBean, which buildRequest fills before calling here. If a put throws, the fields
     * already put stay cached, and because the length is then above zero they are not rebuilt.
     */
    private JSONObject buildAppInfo() {
        if (null == cachedAppInfo || cachedAppInfo.length() <= 0) {
            try {
                cachedAppInfo = new JSONObject();
                cachedAppInfo.put("appName", appInfoBean.appName);
                cachedAppInfo.put("appVersionName",
                        appInfoBean.appVersionName);
                cachedAppInfo.put("appVersionCode",
                        appInfoBean.appVersionCode);
                cachedAppInfo.put("appPackageName",
                        appInfoBean.appPackageName);
                cachedAppInfo.put("appSign", appInfoBean.appSign);
                cachedAppInfo.put("paySdkVersionName",
                        appInfoBean.paySdkVersionName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedAppInfo;
    }

    /**
     * Adds signInfo to the caller's jo. Returns null if signing, JSON building or encryption
     * throws.
     */
    public final String buildRequest(JSONObject jo) {
        JSONObject requestJo = new JSONObject();
        // TreeMap orders the keys, so the signature input does not depend on JSONObject key order;
        // keys b, a are signed as a, b.
        Map<String, String> paramsMap = new TreeMap<String, String>();
        String result = null;
        // 参数排序 拼接
        Iterator<String> itKeys = jo.keys();
        while (itKeys.hasNext()) {
            String key = itKeys.next().toString();
            paramsMap.put(key, jo.optString(key));
        }
        try {
            if (null == appInfoBean) {
                appInfoBean = new AppInfoBean();
                appInfoBean.appName = DeviceInfo.getAppName(context);
                appInfoBean.appVersionName = DeviceInfo.getAppVersionName(context);
                appInfoBean.appVersionCode = DeviceInfo.getAppVersionCode(context);
                appInfoBean.appPackageName = context.getPackageName();
                appInfoBean.appSign = DeviceInfo.getAppSign(context);
                appInfoBean.paySdkVersionName = "";
            }
            // The map was filled before signInfo was added, so signInfo is not part of its own
            // signature input.
            jo.put("signInfo",
                    SignUtil.sign(paramsMap, appInfoBean.appSign));
            // 拼接私有参数
            requestJo.put("appInfo", buildAppInfo());
            requestJo.put("requestData", jo);
            requestJo.put("platformCode", "02");
            requestJo.put("interfaceVersion",
                    "1.01");
            // The envelope, holding appInfo, the signed requestData and the fixed fields, is
            // serialized, encrypted and Base64-encoded into the return value.
            result = Base64Util.encode(AesCipher.encrypt(requestJo.toString(),
                    ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
