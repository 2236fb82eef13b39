/*
 * Sends a share notification with a token and a target name. It also reads a user's reminder
 * settings by GET and writes them back by POST. Each request is built on the common parameters,
 * and the reminder calls key on the given user id.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class MoreHttper {
    /**
     * The listener is the first argument here, before token and target_name, so callers must pass
     * the arguments in this order.
     */
    public static void submitTokenTarget(QxfResponseListener<JSONObject> responseListener, String token, String target_name) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("token", token);
        params.put("target_name", target_name);
        RequestManager.request(Request.Method.GET, URLConfig.shareNotifyUrl, params, responseListener);
    }

    /**
     * Sends only the user id, by GET to URLConfig.userRemindersUrl, while updateReminders posts to
     * userRemindersSetUrl.
     */
    public static void requestUserProfile(long userId, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", String.valueOf(userId));

        RequestManager.request(Request.Method.GET, URLConfig.userRemindersUrl, params, responseListener);
    }

    public static void updateReminders(long userId, String reminders, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("user_id", String.valueOf(userId));
        // reminders is sent as a single string value, and this method does no formatting of it.
        params.put("reminders", reminders);

        RequestManager.request(Request.Method.POST, URLConfig.userRemindersSetUrl, params, responseListener);
    }
}
