/*
 * Fetches alerts with one GET to URLConfig.alertsUrl, sending the common request parameters plus
 * an is_first flag.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class AlertHttper {
    public static void requestAlerts(boolean is_first, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        // The boolean goes out as the text "true" or "false".
        params.put("is_first", String.valueOf(is_first));

        RequestManager.request(Request.Method.GET, URLConfig.alertsUrl, params, responseListener);

    }
}
