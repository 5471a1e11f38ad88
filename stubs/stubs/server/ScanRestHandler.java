package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the scan cloud's REST upload (scan, version fso_rest). A multipart POST with a
 * "metadata" part (JSON with sha1, file_size, ...) is answered from the hash reputation when the
 * hash is known; otherwise the server asks for the file ({"request_actions":[{"action":
 * "upload_sample"}]}). With a "sample" part the verdict is computed from the sample's bytes
 * against stubs/data/signatures.tsv: {"scan_result":"infected"|"grayware"|"clean",
 * "infection_name",...,"caching_info":{"ttl"}}. Unauthorized requests get 401.
 */
final class ScanRestHandler implements HttpHandler {
    private final DoormanHandler doorman;
    private final Reputation reputation;

    ScanRestHandler(DoormanHandler doorman, Reputation reputation) {
        this.doorman = doorman;
        this.reputation = reputation;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!doorman.authorized(exchange, "scan")) {
            StubServer.send(exchange, 401, "text/plain", "", null);
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = (type != null) ? type.indexOf("boundary=") : -1;
        if (at < 0) {
            StubServer.send(exchange, 400, "text/plain", "multipart expected", null);
            return;
        }
        Map<String, byte[]> parts = parseMultipart(StubServer.readAll(exchange.getRequestBody()), type.substring(at + 9));
        if (!parts.containsKey("metadata")) {
            StubServer.send(exchange, 400, "text/plain", "metadata missing", null);
            return;
        }
        JsonObject metadata = JsonParser.parseString(new String(parts.get("metadata"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        byte[] sample = parts.get("sample");
        Reputation.Entry known = metadata.has("sha1") ? reputation.lookup(metadata.get("sha1").getAsString()) : null;
        String verdict = (known != null) ? Reputation.verdictOf(known.score) : null;
        if (verdict != null) {
            reply.addProperty("scan_result", verdict);
            if (known.name != null && !"clean".equals(verdict)) {
                reply.addProperty("infection_name", known.name);
            }
        } else if (sample == null) {
            JsonArray actions = new JsonArray();
            JsonObject upload = new JsonObject();
            upload.addProperty("action", "upload_sample");
            actions.add(upload);
            reply.add("request_actions", actions);
            StubServer.send(exchange, 200, "application/json", reply.toString(), null);
            return;
        } else {
            Reputation.Signature match = reputation.scan(sample);
            reply.addProperty("scan_result", (match != null) ? match.verdict : "clean");
            if (match != null) {
                reply.addProperty("infection_name", match.name);
            }
        }
        JsonObject caching = new JsonObject();
        caching.addProperty("ttl", 3600);
        reply.add("caching_info", caching);
        StubServer.send(exchange, 200, "application/json", reply.toString(), null);
    }

    /**
     * Part name to body of a multipart/form-data request.
     */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headerEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(start, headerEnd);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                String partName = headers.substring(name + 6, headers.indexOf('"', name + 6));
                parts.put(partName, text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = next + 2;
        }
        return parts;
    }
}
