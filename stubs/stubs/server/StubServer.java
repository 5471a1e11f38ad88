package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's back-end servers, run on this machine (loopback) for tests and runs.
 * One HTTPS server answers every endpoint under one host name; each endpoint is one handler:
 * <ul>
 * <li>/v1/tokens: the token (doorman) service, DoormanHandler</li>
 * <li>/lorsp/fr: file reputation by hash, LorspHandler</li>
 * <li>/lorsp/ur: URL reputation (categories of a URL), UrlRatingHandler</li>
 * <li>/karma: per-hash verdicts (karma), KarmaHandler</li>
 * <li>/scan/rest: the scan cloud's REST sample upload, ScanRestHandler</li>
 * <li>/obus: the telemetry bus, ObusHandler</li>
 * <li>/analytics: the analytics ingestion service (events of the app's tracking), AnalyticsHandler</li>
 * <li>/dnscheck: the DNS hijack check, DnsCheckHandler</li>
 * <li>/mmt: the licence (activation and update) server, MmtHandler; and on UDP port 123 the NTP
 * server, NtpResponder</li>
 * <li>/ccr-login/token: the cloud account (CCR) token service, CcrTokenHandler; /cosmos, /ups and
 * /dis: the cloud settings, user profile and data ingestion services, CosmosHandler, UpsHandler
 * and DisHandler; /api/pns: the push registrar, PushRegistrarHandler; /rss: the remote settings
 * server, RemoteSettingsHandler</li>
 * <li>/inapp: the in-app purchase server (product list and purchase verification), IapHandler</li>
 * <li>/legal/eula: the licence terms page whose hash is the EULA version, EulaHandler</li>
 * <li>/signin: the account portal's sign-in page, AccountPortalHandler</li>
 * </ul>
 * Answers are computed from the request and the data files in stubs/data. The code under test
 * names fixed hosts (e.g. tokens.example); stubs/hosts maps them to 127.0.0.1 through the JVM
 * property jdk.net.hosts.file, and the self-signed certificate made here on first start (with
 * every name of stubs/hosts) is what the runs trust (javax.net.ssl.trustStore). Other stand-ins
 * add their endpoint with {@link #addHandler}.
 */
public final class StubServer {
    /** The host name the token server hands out in its service URLs. */
    public static final String HOST = "tokens.example";
    static final String STORE_PASSWORD = "stubserver";

    private final HttpsServer server;
    final File dataDir;
    final String baseUrl;
    /** The NTP stand-in (UDP port 123 of the same address). */
    private NtpResponder ntp;

    private StubServer(HttpsServer server, File dataDir, String baseUrl) {
        this.server = server;
        this.dataDir = dataDir;
        this.baseUrl = baseUrl;
    }

    /**
     * Starts the server on address:port with every endpoint. Port 443 lets the app's fixed https
     * URLs reach it unchanged. The client side of this JVM is made to trust its certificate.
     */
    public static StubServer start(String address, int port, File stubsDir) throws Exception {
        File dataDir = new File(stubsDir, "data");
        File keyStoreFile = new File(stubsDir, "../target/stub-server.p12");
        File trustStoreFile = new File(stubsDir, "../target/stub-trust.p12");
        makeCertificate(new File(stubsDir, "hosts"), keyStoreFile, trustStoreFile);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        initJdkTlsCurves(ssl);

        // Another run on this machine may hold the port for a while (tests run one server each):
        // wait for it rather than fail.
        HttpsServer https = null;
        for (int attempt = 0; https == null; attempt++) {
            try {
                https = HttpsServer.create(new InetSocketAddress(address, port), 50);
            } catch (java.net.BindException e) {
                if (attempt >= 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        String base = "https://" + HOST + (port == 443 ? "" : ":" + port);
        StubServer stub = new StubServer(https, dataDir, base);

        Reputation reputation = new Reputation(new File(dataDir, "reputation.tsv"), new File(dataDir, "signatures.tsv"));
        DoormanHandler doorman = new DoormanHandler(new File(dataDir, "doorman.json"), base);
        stub.addHandler("/v1/tokens", doorman);
        stub.addHandler("/lorsp/fr", new LorspHandler(doorman, reputation));
        stub.addHandler("/lorsp/ur", new UrlRatingHandler(doorman, new File(dataDir, "url-categories.tsv")));
        stub.addHandler("/karma", new KarmaHandler(doorman, reputation));
        stub.addHandler("/scan/rest", new ScanRestHandler(doorman, reputation));
        stub.addHandler("/obus", new ObusHandler(doorman));
        stub.addHandler("/analytics", new AnalyticsHandler(doorman));
        stub.addHandler("/dnscheck", new DnsCheckHandler(doorman, base));
        stub.addHandler("/mmt", new MmtHandler(dataDir));
        CcrTokenHandler ccr = new CcrTokenHandler(new File(dataDir, "ccr.json"));
        stub.addHandler("/ccr-login/token", ccr);
        stub.addHandler("/cosmos", new CosmosHandler(ccr));
        stub.addHandler("/ups", new UpsHandler(ccr));
        stub.addHandler("/dis", new DisHandler(ccr));
        stub.addHandler("/api/pns", new PushRegistrarHandler());
        stub.addHandler("/rss", new RemoteSettingsHandler());
        stub.addHandler("/inapp", new IapHandler(stubsDir));
        stub.addHandler("/legal/eula", new EulaHandler(dataDir));
        stub.addHandler("/signin", new AccountPortalHandler(new File(dataDir, "ccr.json")));
        stub.ntp = NtpResponder.start(address, 123);
        https.start();

        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return stub;
    }

    /**
     * The JDK's TLS server code builds its curve list once, through the first provider of EC
     * parameters. Under Robolectric that is Conscrypt, which rejects the list's binary curves, and
     * every handshake of this server would then fail; the list is built with Conscrypt stepped
     * aside.
     */
    private static void initJdkTlsCurves(SSLContext ssl) {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                Security.removeProvider("Conscrypt");
                try {
                    ssl.createSSLEngine();
                } finally {
                    Security.insertProviderAt(providers[i], i + 1);
                }
                return;
            }
        }
        ssl.createSSLEngine();
    }

    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void stop() {
        server.stop(0);
        ntp.stop();
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * Runs the stand-in by itself: java stubs.server.StubServer [address [port]] from the project
     * directory.
     */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(address, port, new File("stubs"));
        System.out.println("stub server on " + address + ":" + port);
    }

    /**
     * A self-signed certificate for every host name in the hosts file, made with the JDK's keytool
     * once; the trust store holds its certificate alone.
     */
    private static synchronized void makeCertificate(File hosts, File keyStoreFile, File trustStoreFile) throws Exception {
        if (keyStoreFile.exists() && trustStoreFile.exists()) {
            return;
        }
        keyStoreFile.getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : new String(readAll(new FileInputStream(hosts)), StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            for (int i = 1; i < parts.length && !parts[0].startsWith("#"); i++) {
                san.append(",dns:").append(parts[i]);
            }
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST, "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        Certificate cert = keys.getCertificate("stub");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", cert);
        try (OutputStream out2 = new FileOutputStream(trustStoreFile)) {
            trust.store(out2, STORE_PASSWORD.toCharArray());
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body, Map<String, String> headers) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
        }
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }
}
