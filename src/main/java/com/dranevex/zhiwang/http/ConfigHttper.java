/*
 * Fetches app configuration with three GET requests: about-us data sent with the device IMEI,
 * image config for a given size on the android platform, and share config. The first two pass a
 * null tag to RequestManager.requestWithTag. The share config goes through requestForActivity with
 * a 5000 timeout.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.util.UniqueIDFactory;

import java.util.Map;

import org.json.JSONObject;

public class ConfigHttper {
    public static void requestConfig(QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        // The IMEI is read through UniqueIDFactory using the application instance, not an
        // activity.
        params.put("imei", UniqueIDFactory.getImei(QxfApplication.instance));

        RequestManager.requestWithTag(null, Request.Method.GET, URLConfig.aboutUsUrl, params, responseListener);
    }

    public static void requestConfigBySize(String size, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("platform", "android");
        params.put("size", size);

        RequestManager.requestWithTag(null, Request.Method.GET, URLConfig.imageConfigUrl, params, responseListener);
    }

    public static void requestConfigWithTimeout(QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();

        // 5000 is in the unit requestForActivity takes. CommonHttper.requestWithTimeout builds
        // that value by multiplying by 1000, so this equals a timeout argument of 5 there.
        RequestManager.requestForActivity(Request.Method.GET, URLConfig.shareConfigUrl, params, responseListener, 5000);
    }
}
