/*
 * Home-page recommendation requests built on RequestManager. loadRecommend issues a GET with the
 * common params, and clearRecommendCache removes the cached response stored for that same URL and
 * params.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class RecommendHttper {

    public static void clearRecommendCache() {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.clearCache(URLConfig.homepageUrl, params);
    }

    public static void loadRecommend(QxfResponseListener<JSONObject> listener) {
        Map<String, String> params = RequestManager.getCommonParams();
        RequestManager.request(Request.Method.GET, URLConfig.homepageUrl, params, listener);
    }
}
