package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DNS hijack check. POST /dnscheck/urlping (with the dnscheck token) hands out a
 * one-time ping URL {"ping_url": ".../dnscheck/ping/NONCE"} and remembers the host name it named.
 * POST to that ping URL answers {"verdict": "good"} when the request arrived under that host name
 * with the client's key, "hijacked" when it arrived under another name (the name resolved
 * elsewhere), and "uncertain" for an unknown or already used nonce.
 */
final class DnsCheckHandler implements HttpHandler {
    private final DoormanHandler doorman;
    private final String baseUrl;
    private final Map<String, String> pending = new ConcurrentHashMap<>();

    DnsCheckHandler(DoormanHandler doorman, String baseUrl) {
        this.doorman = doorman;
        this.baseUrl = baseUrl;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = new JsonObject();
        if (!doorman.authorized(exchange, "dnscheck")) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        if (path.equals("/dnscheck/urlping")) {
            String nonce = UUID.randomUUID().toString();
            pending.put(nonce, baseUrl.replaceFirst("^https://", ""));
            reply.addProperty("ping_url", baseUrl + "/dnscheck/ping/" + nonce);
        } else if (path.startsWith("/dnscheck/ping/")) {
            String expectedHost = pending.remove(path.substring("/dnscheck/ping/".length()));
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (expectedHost == null) {
                reply.addProperty("verdict", "uncertain");
            } else {
                reply.addProperty("verdict", expectedHost.equalsIgnoreCase(host) ? "good" : "hijacked");
            }
        } else {
            StubServer.send(exchange, 404, "text/plain", "", null);
            return;
        }
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }
}
