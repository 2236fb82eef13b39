package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the tracking collector that com.dranevex.tracking.TrackingAgent sends to
 * (TrackingAgent.baseUrl, setting "zhiwang.tracking.url" = http://127.0.0.1:PORT/tracking/{appid}/).
 * GET /tracking/{appid}/{event_type}?... is one event; POST /tracking/{appid}/batch is a gzip JSON batch.
 * Each is kept in memory (events(), batches()) and answered 200; a batch that is not gzip JSON gets 400.
 */
public class TrackingCollector implements HttpHandler {

    private static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    private static final List<JsonObject> batches = Collections.synchronizedList(new ArrayList<>());

    /** The single events received, each its query parameters plus "event_type" (the last path segment). */
    public static List<Map<String, String>> events() {
        return events;
    }

    /** The batches received, decompressed. */
    public static List<JsonObject> batches() {
        return batches;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && "batch".equals(last)) {
            try (InputStreamReader reader = new InputStreamReader(
                    new GZIPInputStream(new ByteArrayInputStream(StandIns.body(exchange))), StandardCharsets.UTF_8)) {
                batches.add(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (RuntimeException | IOException e) {
                StandIns.send(exchange, 400, "application/json", "{\"error\":\"not a gzip JSON object\"}");
                return;
            }
        } else {
            Map<String, String> event = StandIns.params(exchange);
            event.put("event_type", last);
            events.add(event);
        }
        StandIns.send(exchange, 200, "application/json", "{}");
    }
}
