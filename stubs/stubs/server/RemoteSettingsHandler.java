package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote settings server, whose download and response addresses the app takes
 * from its info.xml (values 27 and 28).
 * <ul>
 * <li>PUT /rss/document?FILE_ID=..: stores an XML settings document under that file id</li>
 * <li>GET /rss/download?KEY=..&amp;FILE_ID=..: the stored document, 404 when there is none or no KEY</li>
 * <li>GET /rss/response?KEY=..&amp;FILE_ID=..&amp;APPLY_STATUS=..: records the apply status, 200</li>
 * <li>GET /rss/status?FILE_ID=..: 200 {"apply_status"} recorded for the file (null when none)</li>
 * </ul>
 */
final class RemoteSettingsHandler implements HttpHandler {
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final Map<String, String> statuses = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String fileId = DoormanHandler.queryParam(exchange.getRequestURI(), "FILE_ID");
        String key = DoormanHandler.queryParam(exchange.getRequestURI(), "KEY");
        if (fileId == null) {
            StubServer.send(exchange, 404, "text/plain", "", null);
        } else if ("/rss/document".equals(path) && "PUT".equals(exchange.getRequestMethod())) {
            documents.put(fileId, new String(body, StandardCharsets.UTF_8));
            StubServer.send(exchange, 204, "text/plain", "", null);
        } else if ("/rss/download".equals(path) && key != null && documents.containsKey(fileId)) {
            StubServer.send(exchange, 200, "text/xml", documents.get(fileId), null);
        } else if ("/rss/response".equals(path) && key != null) {
            statuses.put(fileId, String.valueOf(DoormanHandler.queryParam(exchange.getRequestURI(), "APPLY_STATUS")));
            StubServer.send(exchange, 200, "text/plain", "", null);
        } else if ("/rss/status".equals(path)) {
            JsonObject reply = new JsonObject();
            reply.addProperty("apply_status", statuses.get(fileId));
            StubServer.send(exchange, 200, "application/json", reply.toString(), null);
        } else {
            StubServer.send(exchange, 404, "text/plain", "", null);
        }
    }
}
