package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the update server that com.dranevex.upgrade.UpgradeChecker asks (setting "zhiwang.upgrade.url" =
 * http://127.0.0.1:PORT/appconfig/version). The newest version is the setting "stubs.newest.version" (default
 * 5.8.2, the app's own); a request whose version_name is older gets to_update true, with force_update from the
 * setting "stubs.force.update" and app_link pointing at a file of this server.
 * Answer: {status: "SUCCESS", data: {to_update, force_update, app_link, description, version_name}}.
 */
public class UpdateServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandIns.params(exchange);
        String asked = params.get("version_name");
        JsonObject json = new JsonObject();
        if (asked == null || asked.isEmpty()) {
            json.addProperty("status", "FAIL");
            json.addProperty("message", "version_name missing");
            StandIns.send(exchange, 200, "application/json", json.toString());
            return;
        }
        String newest = System.getProperty("stubs.newest.version", "5.8.2");
        JsonObject data = new JsonObject();
        data.addProperty("version_name", newest);
        data.addProperty("to_update", compare(newest, asked) > 0);
        data.addProperty("force_update", Boolean.getBoolean("stubs.force.update"));
        data.addProperty("app_link", StandIns.baseUrl() + "/download/app-" + newest + ".apk");
        data.addProperty("description", "Version " + newest);
        json.addProperty("status", "SUCCESS");
        json.add("data", data);
        StandIns.send(exchange, 200, "application/json", json.toString());
    }

    /** Compares dotted version names part by part as numbers ("5.10.0" is newer than "5.9.1"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
