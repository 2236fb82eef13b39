/*
 * Single-method callback that is handed a JSONObject.
 */
package com.dranevex.zhiwang.util;

import org.json.JSONObject;

public interface RedeemValidCallback {
    void onRedeemValid(final JSONObject obj);
}
