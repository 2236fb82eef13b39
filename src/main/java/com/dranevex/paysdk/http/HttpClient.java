package com.dranevex.paysdk.http;

/**
 * Sends each request on its own background thread; the callback runs on the main thread.
 */
public final class HttpClient {
	private int timeout = 30000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public HttpTask request(HttpMethod method, String url, RequestParams params, ResponseCallback callback) {
		HttpTask task = new HttpTask(method, url, params, callback, timeout);
		Thread thread = new Thread(task, "paysdk-http");
		thread.setDaemon(true);
		thread.start();
		return task;
	}
}
