package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;

/**
 * Stand-in for the karma verdict service. GET /karma/bin/sha1:HASH (or sha256:HASH) with the
 * x-apikey header answers {"safety_verdict":{"value","detection_name"}} from
 * stubs/data/reputation.tsv, cacheable for an hour (Cache-Control max-age). Unknown hashes are
 * "unknown", a missing or foreign key 401, an unparsable path 400.
 */
final class KarmaHandler implements HttpHandler {
    private final DoormanHandler doorman;
    private final Reputation reputation;

    KarmaHandler(DoormanHandler doorman, Reputation reputation) {
        this.doorman = doorman;
        this.reputation = reputation;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!doorman.authorized(exchange, "karma")) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        int colon = path.lastIndexOf(':');
        if (!path.startsWith("/karma/bin/") || colon < 0) {
            StubServer.send(exchange, 400, "text/plain", "", null);
            return;
        }
        Reputation.Entry entry = reputation.lookup(path.substring(colon + 1));
        JsonObject verdict = new JsonObject();
        verdict.addProperty("value", (entry != null) ? valueOf(entry.score) : "unknown");
        if (entry != null && entry.name != null) {
            verdict.addProperty("detection_name", entry.name);
        }
        JsonObject reply = new JsonObject();
        reply.add("safety_verdict", verdict);
        StubServer.send(exchange, 200, "application/json", reply.toString(), Collections.singletonMap("Cache-Control", "max-age=3600"));
    }

    private static String valueOf(int score) {
        if (score >= 90 && score <= 100) {
            return "malicious";
        }
        if (score >= 10 && score <= 89) {
            return "unwanted";
        }
        if (score == 101) {
            return "undetected";
        }
        return (score >= 0 && score <= 9) ? "known_clean" : "unknown";
    }
}
