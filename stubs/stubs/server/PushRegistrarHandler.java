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
 * Stand-in for the push registrar (https://registrar.push.example/api/pns/client/register/v1/&lt;tenant&gt;).
 * <ul>
 * <li>POST .../subscribe {"device_token","old_device_token","platform":"GCM","name"}: registers
 * the token (dropping the old one) and answers 200 {"pns_id"}, derived from tenant and token</li>
 * <li>POST .../unsubscribe {"device_token","platform"}: 200 when the token was registered, else 404</li>
 * <li>GET .../subscription?device_token=..: 200 {"pns_id"} of a registered token, else 404</li>
 * </ul>
 * A body without a device token or with another platform gets 400.
 */
final class PushRegistrarHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/api/pns/client/register/v1/([^/]+)/(subscribe|unsubscribe|subscription)");
    /** "tenant/device token" to pns id. */
    private final Map<String, String> registered = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            StubServer.send(exchange, 404, "text/plain", "", null);
            return;
        }
        String tenant = path.group(1);
        if ("subscription".equals(path.group(2))) {
            String pnsId = registered.get(tenant + "/" + DoormanHandler.queryParam(exchange.getRequestURI(), "device_token"));
            reply(exchange, pnsId);
            return;
        }
        JsonObject request;
        String token;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            token = request.get("device_token").getAsString();
            if (token.isEmpty() || !"GCM".equals(request.get("platform").getAsString())) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "malformed request", null);
            return;
        }
        if ("unsubscribe".equals(path.group(2))) {
            StubServer.send(exchange, registered.remove(tenant + "/" + token) != null ? 200 : 404, "text/plain", "", null);
            return;
        }
        if (request.has("old_device_token") && !request.get("old_device_token").isJsonNull()) {
            registered.remove(tenant + "/" + request.get("old_device_token").getAsString());
        }
        String pnsId = DoormanHandler.token(tenant, token, "pns");
        registered.put(tenant + "/" + token, pnsId);
        reply(exchange, pnsId);
    }

    private static void reply(HttpExchange exchange, String pnsId) throws IOException {
        if (pnsId == null) {
            StubServer.send(exchange, 404, "text/plain", "", null);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("pns_id", pnsId);
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }
}
