package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud account token service (CCR login, https://&lt;tenant&gt;.api.example/ccr-login/token).
 * POST {"client_uuid","client_password"}: a client of stubs/data/ccr.json gets 200
 * {"access_token"} (derived from the client and the tenant host), an unknown one 403, a malformed
 * body 400. The cloud services (Cosmos, UPS, DIS) take these tokens as "Authorization: Bearer".
 */
final class CcrTokenHandler implements HttpHandler {
    private final File config;
    /** Issued access token to the client's entry in ccr.json. */
    private final Map<String, JsonObject> issued = new ConcurrentHashMap<>();

    CcrTokenHandler(File config) {
        this.config = config;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            request.get("client_uuid").getAsString();
            request.get("client_password").getAsString();
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "malformed request", null);
            return;
        }
        JsonObject client = find(config, "client_uuid", request.get("client_uuid").getAsString(),
                "client_password", request.get("client_password").getAsString());
        if (client == null) {
            StubServer.send(exchange, 403, "text/plain", "unknown client", null);
            return;
        }
        String token = DoormanHandler.token(client.get("client_password").getAsString(),
                client.get("client_uuid").getAsString(), exchange.getRequestHeaders().getFirst("Host"));
        issued.put(token, client);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }

    /**
     * The first entry of ccr.json whose name and secret fields hold the given values, else null.
     */
    static JsonObject find(File config, String nameField, String name, String secretField, String secret) throws IOException {
        JsonObject data = JsonParser.parseString(new String(StubServer.readAll(new FileInputStream(config)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : data.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            if (client.has(nameField) && client.get(nameField).getAsString().equals(name)
                    && client.get(secretField).getAsString().equals(secret)) {
                return client;
            }
        }
        return null;
    }

    /**
     * The ccr.json entry of the client whose token the exchange carries, else null.
     */
    JsonObject client(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return issued.get(authorization.substring("Bearer ".length()));
    }
}
