package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web page of the licence terms (R.string.eula_url,
 * https://www.example.com/legal/eula), whose SHA-256 the app keeps as the EULA version
 * (EulaVersionManager): GET /legal/eula serves stubs/data/eula.html; a changed file is a new
 * version.
 */
final class EulaHandler implements HttpHandler {
    private final File document;

    EulaHandler(File dataDir) {
        this.document = new File(dataDir, "eula.html");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServer.readAll(exchange.getRequestBody());
        if ("/legal/eula".equals(exchange.getRequestURI().getPath()) && document.isFile()) {
            StubServer.send(exchange, 200, "text/html",
                    new String(StubServer.readAll(new FileInputStream(document)), StandardCharsets.UTF_8), null);
        } else {
            StubServer.send(exchange, 404, "text/plain", "", null);
        }
    }
}
