/*
 * Registers a push token with the server. The token is sent with the common parameters and the
 * fixed channel values "jpush" and "zhiwang" to userPushRegisterUrl, and the reply reaches the
 * given listener.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.Request;
import com.dranevex.zhiwang.URLConfig;

import java.util.Map;

import org.json.JSONObject;

public class PushHttper {
	
	public static void registerPushToken(String registrationID, QxfResponseListener<JSONObject> listener){
		Map<String, String> params = RequestManager.getCommonParams();
		params.put("push_token", registrationID);
		params.put("push_channel_type", "jpush");
		params.put("push_channel_id", "zhiwang");

		RequestManager.request(Request.Method.GET, URLConfig.userPushRegisterUrl, params, listener);
	}

}
