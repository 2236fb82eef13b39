package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the web pages the app opens in its web view (about us, FAQ, protocols, help pages...): any path
 * not served by another stand-in gets a plain HTML page naming that path.
 */
public class WebPages implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;");
        StandIns.send(exchange, 200, "text/html",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head>"
                        + "<body><h1>" + path + "</h1><p>Stand-in page.</p></body></html>");
    }
}
