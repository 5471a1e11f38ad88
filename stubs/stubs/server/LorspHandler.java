package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the file reputation service (lorsp, version fr). POST a newline-separated list of
 * hashes; each comes back as {"fso_r":score,"gen_r":score,"ttls":seconds} plus "infname2" for a
 * named detection, scored from stubs/data/reputation.tsv (unknown hashes score 150 for a short
 * time). A request without a token this server issued for lorsp gets 401.
 */
final class LorspHandler implements HttpHandler {
    private final DoormanHandler doorman;
    private final Reputation reputation;

    LorspHandler(DoormanHandler doorman, Reputation reputation) {
        this.doorman = doorman;
        this.reputation = reputation;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!doorman.authorized(exchange, "lorsp")) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        JsonObject reply = new JsonObject();
        for (String hash : new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("\n")) {
            if (hash.trim().isEmpty()) {
                continue;
            }
            Reputation.Entry entry = reputation.lookup(hash);
            JsonObject answer = new JsonObject();
            int score = (entry != null) ? entry.score : Reputation.UNKNOWN;
            answer.addProperty("fso_r", score);
            answer.addProperty("gen_r", score);
            answer.addProperty("ttls", (entry != null) ? 3600 : 60);
            if (entry != null && entry.name != null) {
                answer.addProperty("infname2", entry.name);
            }
            reply.add(hash.trim(), answer);
        }
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }
}
