/*
 * A HurlStack that sends the common headers from RequestManager with every request. The
 * per-request headers that Volley passes in are laid over them, so a per-request header wins over
 * a common one with the same name.
 */
package com.dranevex.zhiwang.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.dranevex.zhiwang.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class QxfHurlStack extends HurlStack {
	@Override
	public HttpResponse performRequest(Request<?> request,
			Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
		Log.debug("QxfHurlStack#performRequest");
		// Copies the common headers into a new HashMap, so merging additionalHeaders never writes
		// into the map that RequestManager returns.
		Map<String, String> headerOfCommon = new HashMap<String, String>(RequestManager.getCommonHeaders());
		if(additionalHeaders != null && additionalHeaders.size() > 0) {
			headerOfCommon.putAll(additionalHeaders);
		}
		return super.performRequest(request, headerOfCommon);
	}
}
