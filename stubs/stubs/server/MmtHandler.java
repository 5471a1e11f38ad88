package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the licence (activation and update) server that the app's update manager asks
 * (app.scan.ConfigStore: https://mmt.vendor.example/mmt/...). It reads each request and always
 * refuses the licence, with the status the app maps to its errors (Events.mapHttpStatus):
 * <ul>
 * <li>/mmt/activate?ACTIVATION_CODE=..&amp;KEY_TYPE=short|long: 402 Payment Required (no paid
 * licence for the code, the app's -21); a missing or malformed code 406 (-23)</li>
 * <li>/mmt/update?KEY=..&amp;AVS_ID_CODE=..: 401 Unauthorized (the licence key is not known here,
 * -20); without a key 402, as for an activation code it has no licence for (-21)</li>
 * <li>/mmt/keyaccept: 403 Forbidden (-22): no licence is handed out to accept</li>
 * <li>/mmt/promotion?PROMOTION=..: the promotion messages of stubs/data/promotions.xml (not a
 * licence); without PROMOTION 406</li>
 * <li>anything else (the software download included: no update package is served) 404</li>
 * </ul>
 */
final class MmtHandler implements HttpHandler {
    private final File promotions;

    MmtHandler(File dataDir) {
        this.promotions = new File(dataDir, "promotions.xml");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        StubServer.readAll(exchange.getRequestBody());
        switch (path) {
        case "/mmt/activate": {
            String code = query.getOrDefault("ACTIVATION_CODE", "").replace("-", "");
            int length = "long".equals(query.get("KEY_TYPE")) ? 28 : 12;
            StubServer.send(exchange, code.matches("[0-9A-Za-z]{" + length + "}") ? 402 : 406, "text/plain", "", null);
            break;
        }
        case "/mmt/update":
            StubServer.send(exchange, query.getOrDefault("KEY", "").isEmpty() ? 402 : 401, "text/plain", "", null);
            break;
        case "/mmt/keyaccept":
            StubServer.send(exchange, 403, "text/plain", "", null);
            break;
        case "/mmt/promotion":
            if (query.getOrDefault("PROMOTION", "").isEmpty()) {
                StubServer.send(exchange, 406, "text/plain", "", null);
            } else {
                StubServer.send(exchange, 200, "text/xml",
                        new String(StubServer.readAll(new FileInputStream(promotions)), StandardCharsets.UTF_8), null);
            }
            break;
        default:
            StubServer.send(exchange, 404, "text/plain", "", null);
        }
    }

    /** The name=value pairs of a query or a form body, decoded. */
    static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
