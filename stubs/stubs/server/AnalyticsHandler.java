package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the analytics ingestion service (the doorman's "dis2" API). POST
 * /analytics/tenant/&lt;tenant&gt;/topic/analytics/contentformat/&lt;format&gt; with a token of
 * the doorman and a JSON array of events (gzip when Content-Encoding says so) keeps the events
 * under that path and answers 200; GET on the same path answers every event received there so
 * far as one JSON array. POST without a valid token gets 401, a body that is not a JSON array 400.
 */
final class AnalyticsHandler implements HttpHandler {
    private final DoormanHandler doorman;
    private final Map<String, JsonArray> received = new ConcurrentHashMap<>();

    AnalyticsHandler(DoormanHandler doorman) {
        this.doorman = doorman;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        JsonArray events = received.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new JsonArray());
        if (!"POST".equals(exchange.getRequestMethod())) {
            synchronized (events) {
                StubServer.send(exchange, 200, "application/json", events.toString(), null);
            }
            return;
        }
        if (!doorman.authorized(exchange, "dis2")) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        JsonArray batch;
        try {
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            batch = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException | RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "JSON array expected", null);
            return;
        }
        synchronized (events) {
            for (JsonElement event : batch) {
                events.add(event);
            }
        }
        StubServer.send(exchange, 200, "application/json", "{}", null);
    }
}
