/*
 * Executes POST requests synchronously, with a retry loop driven by a StatusChecker taken from the
 * StateProvider for each send. The constructor registers plain sockets for http and a TLS factory
 * for https with a BasicHttpClientConnectionManager, which holds a single connection, so the
 * client serves one request at a time. send classifies each answer by status code and reports
 * through the callback exactly once. TlsSocketFactory connects the raw socket, layers TLS over it
 * and checks that the server certificate names the requested host.
 */
package app.scan;

import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends each POST on the calling thread through one Apache HttpClient connection. The retry
 * policy from the provider decides whether and when a failed attempt is sent again; a 2xx answer
 * goes to onSuccess with its entity unread, anything else to onFailure once the policy gives up.
 */
public final class HttpTransport implements HttpSender {
    /**
     * Asked once per send for the policy that governs the attempts of that call.
     */
    private final StateProvider retryPolicies;
    private final HttpClient client;

    public HttpTransport(StateProvider retryPolicies) {
        this.retryPolicies = retryPolicies;
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        this.client = HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(registry))
                .build();
    }

    /**
     * 2xx and 4xx other than 429 are final; 429, 5xx and I/O errors are tried again while the
     * policy allows.
     */
    @Override
    public void send(HttpPost httpPost, Callback2<HttpResponse> callback) {
        StatusChecker policy = this.retryPolicies.getState();
        // Reported only when the policy allows no attempt at all; any real attempt replaces it
        // with the actual HTTP or I/O failure.
        Exception failure = new IOException("Not sent");
        while (policy.mayRetry()) {
            try {
                // The same HttpPost object is executed on every attempt.
                HttpResponse response = this.client.execute(httpPost);
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    // The response entity is left unread, so the callback has to consume it. The
                    // manager's one connection stays leased until the entity is read or closed.
                    callback.onSuccess(response);
                    return;
                }
                // Draining the body releases the single connection, so the next attempt can lease
                // it again.
                EntityUtils.consume(response.getEntity());
                failure = new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                // For example, 404 ends the loop at once, while 429 or 503 goes back to ask the
                // policy for another attempt.
                if (status >= 400 && status < 500 && status != 429) {
                    break;
                }
            } catch (IOException e) {
                // Connection and read errors become the failure to report, and the loop retries
                // while the policy allows.
                failure = e;
            }
        }
        // Reached either by break on a final 4xx or when the policy refuses further attempts; the
        // last failure seen is the one reported.
        callback.onFailure(failure);
    }

    /**
     * TLS over the platform's default socket factory for HTTPS, checking the certificate against
     * the host name.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // Returns an unconnected plain socket; connectSocket connects it before TLS is layered
            // on top.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Uses the socket the connection manager passed in, or a new one when it passed none.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, goes to the TLS layer, so the certificate
            // check compares against the name the caller asked for.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // The final true makes closing the TLS socket also close the underlying plain socket.
            SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
            // From API 24 the host name is checked by the TLS stack during the handshake itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SSLParameters parameters = ssl.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
            }
            ssl.startHandshake();
            // Older releases get the same check after the handshake through the default
            // HostnameVerifier. On a mismatch the socket is closed before any request data is
            // sent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLException("Certificate does not match " + target);
            }
            return ssl;
        }
    }
}
