/*
 * A retry policy that stops retrying on HTTP 401 or 403 by rethrowing the error, which ends
 * Volley's attempt loop. Every other failure, including those with no networkResponse, goes to
 * DefaultRetryPolicy's timeout and backoff handling.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.dranevex.zhiwang.util.Log;

import org.apache.http.HttpStatus;

public class QxfRetryPolicy extends DefaultRetryPolicy {

    public QxfRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }


    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == HttpStatus.SC_UNAUTHORIZED
                    || error.networkResponse.statusCode == HttpStatus.SC_FORBIDDEN) {
                Log.debug("网络返回： " + error.networkResponse.statusCode + " 不重试");
                throw error;
            }
        }

        super.retry(error);
    }
}
