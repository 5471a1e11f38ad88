/*
 * Base class that starts one StubServer per test class on port 443, at the address stubs/hosts
 * gives its host name. It swaps the JVM's default HTTPS socket factory for one that trusts the
 * configured trust store until stop runs. start and stop are synchronized and check the server
 * field, so starting again while the server runs does nothing, and the saved factory is put back
 * only once. Before each test it clears JobIntentService's static work enqueuer map;
 * releaseReceiver frees a ProtectionManager receiver slot, and request is a small HTTPS client for
 * reading the stub's state.
 */
package com.telteno.ms;

import androidx.core.app.JobIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import app.scan.ProtectionManager;
import app.scan.TaskType;

import stubs.server.StubServer;

/**
 * Base of the tests that reach the cloud services: the stub server runs on port 443 of the
 * address that stubs/hosts gives its host names (every host of that file resolves there) for the
 * test class, and request() is a plain HTTPS request to it for the test's own look at the stub's
 * state. The JDK's TLS serves and reaches the stub: Robolectric's Conscrypt provider, which the
 * JDK's TLS can't work with, is off.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class CloudStub {
    /**
     * Non-null while the server runs; this is also the sign that platformDefault holds a factory
     * to restore.
     */
    private static StubServer server;
    /**
     * The default factory in place before start, put back by stop.
     */
    private static SSLSocketFactory platformDefault;

    static {
        // Takes effect only if nothing in this JVM has resolved a host name yet; the build's
        // -Djdk.net.hosts.file is the reliable way.
        System.setProperty("jdk.net.hosts.file", new File("stubs/hosts").getAbsolutePath());
    }

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (server == null) {
            server = StubServer.start(address(), 443, new File("stubs"));
            // The app's HTTPS (and request()) goes through the platform default factory, which an
            // earlier test may already have made without the stub's certificate: it is replaced
            // by one that trusts the stub while this class runs.
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // The trust store's path and password come from the javax.net.ssl system properties
            // and are read as PKCS12; if either property is unset, start fails with an exception.
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trust.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate; only the trust
            // side is set.
            ssl.init(null, tmf.getTrustManagers(), null);
            // Saved before the replacement, so stop can put back exactly what was there.
            platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        }
    }

    @AfterClass
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
            HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
        }
    }

    /**
     * JobIntentService keeps, per service, the JobScheduler of the first app that queued work for
     * it; this test's app gets its own, so the work it queues shows among its pending jobs.
     */
    @Before
    public void freshJobQueues() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /**
     * Lets this test's app take the receiver slot of the task: ProtectionManager lives on across
     * tests and may still hold a receiver registered with an earlier test's app.
     */
    protected static void releaseReceiver(TaskType taskType) {
        try {
            ProtectionManager.getInstance().unregisterReceiver(RuntimeEnvironment.getApplication(), taskType);
        } catch (IllegalArgumentException registeredWithAnEarlierApp) {
            // the slot is free now all the same
        }
    }

    /** The address stubs/hosts gives the stub's host name. */
    private static String address() throws IOException {
        for (String line : Files.readAllLines(new File("stubs/hosts").toPath())) {
            // Splits each line on whitespace as in a hosts file; for the first line naming
            // StubServer.HOST among its fields, the first field is returned as the address.
            String[] names = line.trim().split("\\s+");
            if (Arrays.asList(names).contains(StubServer.HOST)) {
                return names[0];
            }
        }
        throw new IOException(StubServer.HOST + " is not in stubs/hosts");
    }

    /** The answer's body; an answer other than 2xx throws. */
    public static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Output is opened only when there is a body; with a null body the request sends none.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Any status outside 2xx throws; e.g. 404 / 100 is 4, while 204 and 299 both give 2 and
        // pass.
        if (status / 100 != 2) {
            throw new IOException(method + " " + url + ": " + status);
        }
        // A 204 answer has no body, so an empty string is returned without opening the input
        // stream.
        if (status == 204) {
            return "";
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads the whole body into memory and decodes it as UTF-8.
            in.transferTo(buf);
            return buf.toString("UTF-8");
        }
    }
}
