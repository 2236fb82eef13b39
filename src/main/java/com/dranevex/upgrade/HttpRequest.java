package com.dranevex.upgrade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain GET request: {@code get(url)}, then {@code code()} and {@code body(charset)}, as in the
 * http-request library the checker was written against.
 */
public class HttpRequest {

    private final HttpURLConnection connection;

    private HttpRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
    }

    public static HttpRequest get(String url) throws IOException {
        return new HttpRequest(url);
    }

    public int code() throws IOException {
        return connection.getResponseCode();
    }

    public String body(String charset) throws IOException {
        InputStream in = code() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                connection.disconnect();
            }
        }
        return out.toString(charset);
    }
}
