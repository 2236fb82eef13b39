package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the web pages the app opens in its web view (about us, FAQ, protocols, help pages...): any path
 * not served by another stand-in gets a plain HTML page naming that path, with the links back to the app its
 * buttons carry.
 */
public class WebPages implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // the bank's depository pages (ApiStandIn.depositoryPage): sending the page's form does what the page is for
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().startsWith("/depository/")) {
            boolean done = stubs.api.ApiStandIn.depositoryPageSent(exchange.getRequestURI().getPath(),
                    StandIns.params(exchange).get("token"));
            StandIns.send(exchange, done ? 200 : 404, "text/html", "<!DOCTYPE html><html><body><p>" + (done ? "OK" : "Unknown page") + "</p></body></html>");
            return;
        }
        // the risk-test page's form: its answers rate the user of the page's session again
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/page/risk_test")) {
            Map<String, String> form = StandIns.params(exchange);
            boolean done = stubs.api.ApiStandIn.riskTestSent(form.get("cookie"), form.get("answers"));
            StandIns.send(exchange, done ? 200 : 400, "text/html", "<!DOCTYPE html><html><body><p>" + (done ? "OK" : "Not rated") + "</p></body></html>");
            return;
        }
        String path = exchange.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;");
        // a crowdfunding asset's project page: its refund link while the asset is held
        String drawback = path.startsWith("/page/crowd_fund_") ? stubs.api.ApiStandIn.drawbackLink(path.substring("/page/crowd_fund_".length())) : null;
        if (drawback != null) {
            StandIns.send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head>"
                    + "<body><h1>" + path + "</h1><p><a href=\"" + drawback.replace("&", "&amp;") + "\">申请退款</a></p></body></html>");
            return;
        }
        StandIns.send(exchange, 200, "text/html",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head>"
                        + "<body><h1>" + path + "</h1><p>Stand-in page.</p>" + backToAppLinks(exchange) + "</body></html>");
    }

    /** The page's links back to the app (ApiStandIn.pageLinks), as its buttons carry them. */
    private static String backToAppLinks(HttpExchange exchange) {
        StringBuilder html = new StringBuilder();
        for (String[] link : stubs.api.ApiStandIn.pageLinks(exchange.getRequestURI().getPath(), StandIns.params(exchange))) {
            html.append("<p><a href=\"").append(StandIns.baseUrl()).append("/back_to_app?callback=")
                    .append(link[1].replace("&", "&amp;")).append("\">").append(link[0]).append("</a></p>");
        }
        return html.toString();
    }
}
