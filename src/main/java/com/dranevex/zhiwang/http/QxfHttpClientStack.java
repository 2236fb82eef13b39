/*
 * Volley stack on an AndroidHttpClient that uses the app's user agent. It merges the shared common
 * headers into every request before passing it to HttpClientStack.
 */
package com.dranevex.zhiwang.http;

import android.net.http.AndroidHttpClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpClientStack;
import com.dranevex.zhiwang.QxfApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 业务需要添加公用参数到header中，
 * 通过这个类加入到request
 */
public class QxfHttpClientStack extends HttpClientStack {
    public QxfHttpClientStack() {
        super(AndroidHttpClient.newInstance(QxfApplication.userAgent));
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Builds a new map, so the shared headers are never changed. Per-request headers are added
        // afterwards and win on a duplicate key.
        Map<String, String> commonHeaders = new HashMap<>(RequestManager.getCommonHeaders());
        if (additionalHeaders != null && additionalHeaders.size() > 0) {
            commonHeaders.putAll(additionalHeaders);
        }
        return super.performRequest(request, commonHeaders);
    }
}
