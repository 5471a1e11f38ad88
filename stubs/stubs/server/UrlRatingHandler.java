package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the URL reputation service (lorsp, version ur). POST {"u1":url,...}; each key comes
 * back as {"c":{category:score,...},"ttl":"ms"}, the categories of the URL's host (or nearest
 * parent domain) in stubs/data/url-categories.tsv; any other host is {"unknown":100} for a short
 * time. A request without a token this server issued for lorsp gets 401, a malformed one 400.
 */
final class UrlRatingHandler implements HttpHandler {
    private final DoormanHandler doorman;
    private final Map<String, Map<String, Integer>> byHost = new LinkedHashMap<>();

    UrlRatingHandler(DoormanHandler doorman, File table) throws IOException {
        this.doorman = doorman;
        for (String line : new String(StubServer.readAll(new FileInputStream(table)), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] row = line.split("\t");
            Map<String, Integer> categories = new LinkedHashMap<>();
            for (String pair : row[1].split(",")) {
                int eq = pair.lastIndexOf('=');
                categories.put(pair.substring(0, eq).trim(), Integer.parseInt(pair.substring(eq + 1).trim()));
            }
            byHost.put(row[0].trim().toLowerCase(Locale.US), categories);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!doorman.authorized(exchange, "lorsp")) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        JsonObject reply = new JsonObject();
        try {
            JsonObject query = JsonParser.parseString(new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> url : query.entrySet()) {
                Map<String, Integer> categories = rate(URI.create(url.getValue().getAsString()).getHost());
                JsonObject c = new JsonObject();
                if (categories != null) {
                    categories.forEach(c::addProperty);
                } else {
                    c.addProperty("unknown", 100);
                }
                JsonObject answer = new JsonObject();
                answer.add("c", c);
                answer.addProperty("ttl", String.valueOf(categories != null ? 3600000 : 60000));
                reply.add(url.getKey(), answer);
            }
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "malformed request", null);
            return;
        }
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }

    /** The row of the host or of its nearest parent domain, else null. */
    private Map<String, Integer> rate(String host) {
        for (String name = host == null ? "" : host.toLowerCase(Locale.US); !name.isEmpty(); ) {
            Map<String, Integer> categories = byHost.get(name);
            if (categories != null) {
                return categories;
            }
            int dot = name.indexOf('.');
            name = dot < 0 ? "" : name.substring(dot + 1);
        }
        return null;
    }
}
