package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the user profile service (UPS). POST
 * /ups/v1/tenants/&lt;tenant&gt;/devices/me/analyticsId {"pns_id"} with the CCR Bearer token
 * records the device's push id and answers 200 {"analytics_id" (derived from the client and
 * tenant), "profile_name" (the client's in stubs/data/ccr.json, left out when it has none)}.
 * GET on the same path answers the recorded {"pns_id"}. No or an unknown token gets 401.
 */
final class UpsHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/ups/v1/tenants/([^/]+)/devices/me/analyticsId");
    private final CcrTokenHandler ccr;
    private final Map<String, String> pnsIds = new ConcurrentHashMap<>();

    UpsHandler(CcrTokenHandler ccr) {
        this.ccr = ccr;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        JsonObject client = ccr.client(exchange);
        if (!path.matches() || client == null) {
            StubServer.send(exchange, path.matches() ? 401 : 404, "text/plain", "", null);
            return;
        }
        String uuid = client.get("client_uuid").getAsString();
        JsonObject reply = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                pnsIds.put(uuid, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("pns_id").getAsString());
            } catch (RuntimeException e) {
                StubServer.send(exchange, 400, "text/plain", "malformed request", null);
                return;
            }
            reply.addProperty("analytics_id", DoormanHandler.token(uuid, path.group(1), "analytics"));
            if (client.has("profile_name")) {
                reply.add("profile_name", client.get("profile_name"));
            }
        } else {
            reply.addProperty("pns_id", pnsIds.get(uuid));
        }
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }
}
