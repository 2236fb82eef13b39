/*
 * Marks one notification as read by sending its notification_id with the common parameters in a
 * GET to URLConfig.userNotificationsUrl.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class MessageHttper {
    public static void markMessageRead(String notification_id, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("notification_id", notification_id);

        RequestManager.request(Request.Method.GET, URLConfig.userNotificationsUrl, params, responseListener);
    }
}
