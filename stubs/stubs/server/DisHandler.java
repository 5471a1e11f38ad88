package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the data ingestion service (DIS). POST
 * /dis/v1/topic/&lt;topic&gt;/contentformat/&lt;format&gt; with a JSON body and the CCR Bearer
 * token keeps the body under the client and topic and answers 200; GET on the same path with
 * ?client_uuid=.. answers every body that client sent so far as a JSON array. No or an unknown
 * token gets 401, a body that is not JSON 400.
 */
final class DisHandler implements HttpHandler {
    private final CcrTokenHandler ccr;
    private final Map<String, JsonArray> received = new ConcurrentHashMap<>();

    DisHandler(CcrTokenHandler ccr) {
        this.ccr = ccr;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        String uuid = DoormanHandler.queryParam(exchange.getRequestURI(), "client_uuid");
        JsonObject client = ccr.client(exchange);
        if ("POST".equals(exchange.getRequestMethod()) ? client == null : uuid == null) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        String key = (client != null ? client.get("client_uuid").getAsString() : uuid) + exchange.getRequestURI().getPath();
        JsonArray bodies = received.computeIfAbsent(key, k -> new JsonArray());
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonElement json;
            try {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                StubServer.send(exchange, 400, "text/plain", "JSON expected", null);
                return;
            }
            synchronized (bodies) {
                bodies.add(json);
            }
            StubServer.send(exchange, 200, "application/json", "{}", null);
        } else {
            synchronized (bodies) {
                StubServer.send(exchange, 200, "application/json", bodies.toString(), null);
            }
        }
    }
}
