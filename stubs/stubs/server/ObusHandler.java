package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the telemetry bus (obus). POST /obus/&lt;channel&gt;[/meta] with a JSON report; the
 * report is kept per channel and its "type" and the channel's running count are answered. GET
 * /obus/&lt;channel&gt;[/meta] answers the reports kept there as one JSON array. A body that is
 * not JSON gets 400, an unauthorized request 401.
 */
final class ObusHandler implements HttpHandler {
    private final DoormanHandler doorman;
    final Map<String, AtomicInteger> received = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> reports = new ConcurrentHashMap<>();

    ObusHandler(DoormanHandler doorman) {
        this.doorman = doorman;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String channel = exchange.getRequestURI().getPath().substring("/obus".length());
        JsonArray kept = reports.computeIfAbsent(channel, c -> new JsonArray());
        if ("GET".equals(exchange.getRequestMethod())) {
            synchronized (kept) {
                StubServer.send(exchange, 200, "application/json", kept.toString(), null);
            }
            return;
        }
        if (!doorman.authorized(exchange, "obus")) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        JsonObject report;
        try {
            report = JsonParser.parseString(new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "JSON expected", null);
            return;
        }
        synchronized (kept) {
            kept.add(report);
        }
        int count = received.computeIfAbsent(channel, c -> new AtomicInteger()).incrementAndGet();
        JsonObject reply = new JsonObject();
        reply.addProperty("type", report.has("type") ? report.get("type").getAsString() : "");
        reply.addProperty("received", count);
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }
}
