/*
 * Submits user feedback by POST and pages through the feedback list by GET, both built on the
 * common parameters.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class FeedbackHttper {
    public static void submitFeedback(String feedback, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("feedback", feedback);
        RequestManager.request(Request.Method.POST, URLConfig.feedbackSubmitUrl, params, responseListener);
    }

    /**
     * Pages by last_id instead of by page number. Both values go out as decimal text; for example,
     * 0 and 20 give "0" and "20".
     */
    public static void requestFeedbackList(long last_id,int page_size, QxfResponseListener<JSONObject> responseListener) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("last_id", String.valueOf(last_id));
        params.put("page_size",String.valueOf(page_size));
        RequestManager.request(Request.Method.GET, URLConfig.feedbackListUrl, params, responseListener);
    }
}
