/*
 * Runs one HTTP request on whatever thread calls run(), which HttpClient starts. execute builds
 * the target url or the POST body from the params, rejects a status outside 2xx, and reads the
 * body as UTF-8 text. run then posts either the response or the thrown exception to the callback
 * through a main-looper handler, so callers never see the result on the worker thread. All fields
 * are set once in the constructor.
 */
package com.dranevex.paysdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request: sends it, reads the reply and hands the outcome to the callback on the main thread.
 */
public final class HttpTask implements Runnable {
	/**
	 * Bound to the main looper when the class loads, so posts from any worker thread reach the
	 * main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final ResponseCallback callback;
	private final int timeout;

	HttpTask(HttpMethod method, String url, RequestParams params, ResponseCallback callback, int timeout) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.callback = callback;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		try {
			final HttpResponse response = execute();
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onResponse(response);
				}
			});
		} catch (final Exception e) {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onFailure(e);
				}
			});
		}
	}

	private HttpResponse execute() throws IOException {
		String query = params == null ? "" : params.encode();
		String target = method == HttpMethod.GET && query.length() > 0
				? url + (url.indexOf('?') < 0 ? "?" : "&") + query : url;
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			// The same value limits both the connect and each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			if (method == HttpMethod.POST) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				// POST sends the encoded params as the body; no params give an empty body.
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				// A non-2xx status becomes an IOException, so the callback gets onFailure; the
				// message names the url without the GET query.
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			HttpResponse response = new HttpResponse();
			response.code = code;
			response.content = buf.toString("UTF-8");
			return response;
		} finally {
			// Runs on success and on every throw, so the connection is released either way.
			conn.disconnect();
		}
	}
}
