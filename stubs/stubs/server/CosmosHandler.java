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
 * Stand-in for the cloud settings service (Cosmos) under /cosmos/v1/tenants/&lt;tenant&gt;/nodes/&lt;node&gt;.
 * The node "me" is the CCR client of the Bearer token (401 without a valid one); a node named by
 * its client UUID is the test's view of the same node.
 * <ul>
 * <li>PUT .../settings: stores the merged settings document (JSON) for the node</li>
 * <li>GET .../settings?view=merged: 200 {"data": document} with an ETag (SHA-1 of the document),
 * 304 when If-None-Match carries that ETag, 404 while no document is stored</li>
 * <li>POST .../node with X-HTTP-Method-Override: PATCH and {"pns_id"}: stores the node's push id, 204</li>
 * <li>GET .../node: 200 {"pns_id"} (null while none was posted)</li>
 * </ul>
 */
final class CosmosHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/cosmos/v1/tenants/([^/]+)/nodes/([^/]+)/(settings|node)");
    private final CcrTokenHandler ccr;
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final Map<String, String> pnsIds = new ConcurrentHashMap<>();

    CosmosHandler(CcrTokenHandler ccr) {
        this.ccr = ccr;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            StubServer.send(exchange, 404, "text/plain", "", null);
            return;
        }
        String node = path.group(2);
        if ("me".equals(node)) {
            JsonObject client = ccr.client(exchange);
            if (client == null) {
                StubServer.send(exchange, 401, "text/plain", "", null);
                return;
            }
            node = client.get("client_uuid").getAsString();
        }
        String key = path.group(1) + "/" + node;
        String method = exchange.getRequestMethod();
        if ("settings".equals(path.group(3))) {
            if ("PUT".equals(method)) {
                documents.put(key, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).toString());
                StubServer.send(exchange, 204, "text/plain", "", null);
                return;
            }
            String document = documents.get(key);
            if (document == null) {
                StubServer.send(exchange, 404, "text/plain", "no settings", null);
                return;
            }
            String etag = "\"" + DoormanHandler.token(document, key, "settings") + "\"";
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                StubServer.send(exchange, 304, "application/json", "", java.util.Collections.singletonMap("ETag", etag));
                return;
            }
            StubServer.send(exchange, 200, "application/json", "{\"data\":" + document + "}",
                    java.util.Collections.singletonMap("ETag", etag));
        } else if ("POST".equals(method) && "PATCH".equals(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
            pnsIds.put(key, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("pns_id").getAsString());
            StubServer.send(exchange, 204, "text/plain", "", null);
        } else {
            JsonObject reply = new JsonObject();
            reply.addProperty("pns_id", pnsIds.get(key));
            StubServer.send(exchange, 200, "application/json", reply.toString(), null);
        }
    }
}
