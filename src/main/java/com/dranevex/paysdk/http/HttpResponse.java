package com.dranevex.paysdk.http;

/**
 * A reply with a 2xx status: the status code and the body as text.
 */
public final class HttpResponse {
	public int code;
	public String content;
}
