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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the token (doorman) service. POST /v1/tokens with
 * {"request_apis":{...},"credentials":{"username","password_sha1"} or {"domain","id"},
 * "client_name","auth_type"} (or a Bearer header for oauth2) answers with every API the account
 * is entitled to in stubs/data/doorman.json:
 * {"allowed_apis":{api:{version:{"ttl","service_url","params","headers"}}}}. The service URLs
 * point at this server; each carries a token derived from the account, which the service
 * handlers check. Unknown accounts get 403, a malformed request 400.
 */
final class DoormanHandler implements HttpHandler {
    private final File config;
    private final String baseUrl;
    /** Issued token to "api/version". */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    DoormanHandler(File config, String baseUrl) {
        this.config = config;
        this.baseUrl = baseUrl;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "", null);
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "malformed request", null);
            return;
        }
        JsonObject data = JsonParser.parseString(new String(StubServer.readAll(new FileInputStream(config)), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject account = findAccount(data, request, exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            StubServer.send(exchange, 403, "text/plain", "unknown account", null);
            return;
        }
        JsonObject allowed = new JsonObject();
        for (Map.Entry<String, JsonElement> api : data.getAsJsonObject("apis").entrySet()) {
            JsonObject versions = new JsonObject();
            for (Map.Entry<String, JsonElement> version : api.getValue().getAsJsonObject().entrySet()) {
                JsonObject spec = version.getValue().getAsJsonObject();
                String token = token(account.get("secret").getAsString(), api.getKey(), version.getKey());
                issued.put(token, api.getKey() + "/" + version.getKey());
                JsonObject entry = new JsonObject();
                entry.addProperty("ttl", spec.get("ttl").getAsLong());
                entry.addProperty("service_url", baseUrl + spec.get("path").getAsString());
                JsonObject params = new JsonObject();
                params.addProperty("apikey", token);
                entry.add("params", params);
                JsonObject headers = new JsonObject();
                headers.addProperty("x-apikey", token);
                entry.add("headers", headers);
                versions.add(version.getKey(), entry);
            }
            allowed.add(api.getKey(), versions);
        }
        JsonObject reply = new JsonObject();
        reply.add("allowed_apis", allowed);
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }

    /**
     * The account whose credentials the request carries for its auth type, else null.
     */
    private static JsonObject findAccount(JsonObject data, JsonObject request, String authorization) {
        String type = request.has("auth_type") ? request.get("auth_type").getAsString() : "simple";
        JsonObject credentials = request.has("credentials") ? request.getAsJsonObject("credentials") : new JsonObject();
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (!type.equals(account.get("auth_type").getAsString())) {
                continue;
            }
            boolean match;
            if ("oauth2".equals(type)) {
                match = ("Bearer " + account.get("bearer").getAsString()).equals(authorization);
            } else if ("license".equals(type)) {
                match = same(credentials, account, "domain") && same(credentials, account, "id");
            } else {
                match = same(credentials, account, "username") && same(credentials, account, "password_sha1");
            }
            if (match) {
                return account;
            }
        }
        return null;
    }

    private static boolean same(JsonObject credentials, JsonObject account, String key) {
        return credentials.has(key) && account.has(key) && credentials.get(key).getAsString().equals(account.get(key).getAsString());
    }

    static String token(String secret, String api, String version) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((secret + ":" + api + ":" + version).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the exchange carries a token this server issued for the api (x-apikey header or
     * apikey query parameter).
     */
    boolean authorized(HttpExchange exchange, String api) {
        String token = exchange.getRequestHeaders().getFirst("x-apikey");
        if (token == null) {
            token = queryParam(exchange.getRequestURI(), "apikey");
        }
        String grant = (token != null) ? issued.get(token) : null;
        return grant != null && grant.startsWith(api + "/");
    }

    static String queryParam(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
