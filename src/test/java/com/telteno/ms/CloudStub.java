package com.telteno.ms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.server.StubServer;

/**
 * Base of the tests that reach the cloud services: the stub server runs on port 443 of this
 * machine (the hosts of stubs/hosts resolve here) for the test class, and request() is a plain
 * HTTPS request to it for the test's own look at the stub's state.
 */
public abstract class CloudStub {
    private static StubServer server;

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (server == null) {
            server = StubServer.start("127.0.0.1", 443, new File("stubs"));
        }
    }

    @AfterClass
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The answer's body; an answer other than 2xx throws. */
    public static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException(method + " " + url + ": " + status);
        }
        if (status == 204) {
            return "";
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString("UTF-8");
        }
    }
}
