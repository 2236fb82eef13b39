package com.dranevex.harvest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * Holds an {@link HttpURLConnection} for a request, created lazily on first
 * use.
 */
public class HttpRequest {

	/**
	 * Exception thrown when creating the connection fails with an
	 * {@link IOException}.
	 */
	public static class HttpRequestException extends RuntimeException {

		/** Serial version UID */
		private static final long serialVersionUID = -1170466989781746231L;

		/**
		 * Create a new HttpRequestException with the given cause
		 * 
		 * @param cause
		 */
		public HttpRequestException(final IOException cause) {
			super(cause);
		}

		/**
		 * Get {@link IOException} that triggered this request exception
		 * 
		 * @return {@link IOException} cause
		 */
		public IOException getCause() {
			// The cast holds because the only constructor accepts an IOException.
			return (IOException) super.getCause();
		}
	}

	private static final String[] EMPTY_STRINGS = new String[0];

	/**
	 * Factory for creating the connection of a request.
	 */
	public interface HttpConnectionFactory {

		/**
		 * Default connection factory
		 */
		HttpConnectionFactory DEFAULT = new HttpConnectionFactory() {

			public HttpURLConnection openConnection(URL url) throws IOException {
				return (HttpURLConnection) url.openConnection();
			}

			public HttpURLConnection openConnection(URL url, Proxy proxy)
					throws IOException {
				return (HttpURLConnection) url.openConnection(proxy);
			}

		};

		/**
		 * Create {@link HttpURLConnection} from {@link URL}
		 * 
		 * @param url
		 * @return connection
		 * @throws IOException
		 */
		HttpURLConnection openConnection(URL url) throws IOException;

		/**
		 * Create {@link HttpURLConnection} from {@link URL} and {@link Proxy}
		 * 
		 * @param url
		 * @param proxy
		 * @return connection
		 * @throws IOException
		 */
		HttpURLConnection openConnection(URL url, Proxy proxy)
				throws IOException;
	}

	/**
	 * Static, so every request shares one factory.
	 */
	private static HttpConnectionFactory connectionFactory = HttpConnectionFactory.DEFAULT;

	/**
	 * 代理ip
	 */
	private String proxyHost;

	/**
	 * 代理端口
	 */
	private int proxyPort;

	/**
	 * 请求方法- 比仅如get、post
	 */
	private String requestMethod;

	private HttpURLConnection connection;
	
	private URL url;

	/**
	 * Create a new HTTP request with the given URL and method
	 * 
	 * @param url
	 * @param method
	 * @throws HttpRequestException
	 */
	public HttpRequest(final CharSequence url, final String method)
			throws HttpRequestException {
		try {
			this.url = new URL(url.toString());
		} catch (MalformedURLException e) {
			throw new HttpRequestException(e);
		}
		this.requestMethod = method;
	}

	/**
	 * Start a 'GET' request to the given URL
	 * 
	 * @param url
	 * @return request
	 * @throws HttpRequestException
	 */
	public static HttpRequest get(final CharSequence url)
			throws HttpRequestException {
		return new HttpRequest(url, "GET");
	}

	/**
	 * Get the status code of the response
	 * 
	 * @return the response code
	 * @throws HttpRequestException
	 */
	public int code() throws HttpRequestException {
		try {
			return getConnection().getResponseCode();
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
	}

	/**
	 * Get response as String in given character set; the error stream is read for codes of 400
	 * and above
	 * 
	 * @param charset
	 * @return string
	 * @throws HttpRequestException
	 */
	public String body(final String charset) throws HttpRequestException {
		try {
			InputStream stream = code() < 400 ? getConnection().getInputStream()
					: getConnection().getErrorStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			if (stream != null) {
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = stream.read(buffer)) != -1)
						output.write(buffer, 0, read);
				} finally {
					stream.close();
				}
			}
			return output.toString(charset);
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
	}

	/**
	 * 创建HTTP规定——代理
	 * 
	 * @return proxy
	 */
	private Proxy createProxy() {
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	}

	/**
	 * Create connection for the request
	 * 
	 * @return connection
	 */
	private HttpURLConnection createConnection() {
		try {
			final HttpURLConnection connection;
			// The proxy is used only when proxyHost is non-null. proxyPort is then passed as-is.
			if (proxyHost != null)
				connection = connectionFactory.openConnection(this.url,
						createProxy());
			else
				connection = connectionFactory.openConnection(this.url);
			// An unsupported method throws ProtocolException, which is an IOException, so it
			// surfaces as HttpRequestException.
			connection.setRequestMethod(requestMethod);
			return connection;
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
	}

	public String toString() {
		// Building the string opens the connection if needed, so toString can throw
		// HttpRequestException.
		return getRequestMethod() + ' ' + getURL();
	}

	/**
	 * Get underlying connection
	 * 
	 * @return connection
	 */
	public HttpURLConnection getConnection() {
		// Created on first call and reused afterwards. this.url is read only at that moment.
		if (connection == null)
			connection = createConnection();
		return connection;
	}

	/**
	 * Get the URL of this request
	 * 
	 * @return URL
	 */
	public URL getURL() {
		// Read from the connection, not the field, so this also triggers creation.
		return getConnection().getURL();
	}

	/**
	 * Get the method of this request
	 * 
	 * @return method
	 */
	public String getRequestMethod() {
		return getConnection().getRequestMethod();
	}
}
