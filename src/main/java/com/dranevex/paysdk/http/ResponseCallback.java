package com.dranevex.paysdk.http;

/**
 * Receives the outcome of a request on the main thread: the reply, or the error (network error or
 * a status other than 2xx).
 */
public abstract class ResponseCallback {
	public abstract void onResponse(HttpResponse response);

	public abstract void onFailure(Exception e);
}
