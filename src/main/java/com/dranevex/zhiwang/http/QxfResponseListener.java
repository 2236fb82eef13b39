/*
 * The callback pair that receives a request's result: onSuccess with the parsed value, or onError
 * with the Volley error.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.VolleyError;

public interface QxfResponseListener<T> {
    void onSuccess(T response);
    void onError(VolleyError error);
}
