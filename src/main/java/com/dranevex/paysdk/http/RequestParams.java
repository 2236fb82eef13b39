/*
 * Holds form parameters and encodes them as UTF-8 url-encoded key=value pairs joined by &, used as
 * the POST body or the GET query.
 */
package com.dranevex.paysdk.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a request, sent url-encoded (POST body or GET query).
 */
public final class RequestParams {
	/**
	 * Keeps insertion order; putting a key again replaces its value but keeps its first position.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	final String encode() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			// A null value gives just "key=", e.g. a="x y" and b=null encode as "a=x+y&b=".
			if (e.getValue() != null) {
				sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
