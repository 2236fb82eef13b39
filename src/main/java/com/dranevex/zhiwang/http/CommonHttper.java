/*
 * Sends GET requests whose parameters are the common ones merged with the caller's. The merged map
 * goes either to RequestManager.request or, when a timeout is given, to requestForActivity.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;

import java.util.Map;

public class CommonHttper {
    public static void requestWithParams(String url, Map<String, String> params, QxfResponseListener responseListener) {
        Map<String, String> commonParams = RequestManager.getCommonParams();
        // A null map sends only the common parameters. Otherwise caller keys replace common keys
        // of the same name.
        if(params != null) {
            commonParams.putAll(params);
        }

        RequestManager.request(Request.Method.GET, url, commonParams, responseListener);
    }

    public static void requestWithTimeout(String url, Map<String, String> params, QxfResponseListener responseListener, int timeout) {
        Map<String, String> commonParams = RequestManager.getCommonParams();
        // Unlike requestWithParams, params is used here without a null check, so it must not be
        // null.
        commonParams.putAll(params);

        // The timeout is multiplied by 1000 before it is passed on; for example, 15 becomes 15000.
        RequestManager.requestForActivity(Request.Method.GET, url, commonParams, responseListener, timeout * 1000);
    }
}
