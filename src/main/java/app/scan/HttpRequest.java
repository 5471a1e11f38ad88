/*
 * Sends one HTTP or HTTPS POST per call to post, either a plain body or a multipart form built
 * from formFields and files, and keeps the status code, the lower-cased response headers and, for
 * a 200, the body text on the instance. post resets the per-call fields, opens the connection
 * under the instance lock, sets headers and the streaming length, writes the body, then reads the
 * status, headers and body while timing each phase. Exceptions are counted in public fields and
 * mapped to the int constants. cancel may run on another thread and shares the connection and
 * cancelled flag with post through the instance lock.
 */
package app.scan;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * One instance holds one URL and its settings and is reused across calls; each post overwrites the
 * result and timing fields of the call before it.
 */
public final class HttpRequest {

    public static final int DETERMINE_WHEN_FINISH_PROGRESS = 0x00000064;         // 100 value
    public static final int FAIL = 0x00000066;                                   // 102 value
    public static final int CANCELLED = 0x00000067;                              // 103 value
    public static final int EXCEPTION = 0x00000068;                              // 104 value

    /**
     * response is cleared only when a 200 arrives, so after any other outcome it still holds the
     * body of an earlier successful call.
     */
    private final URL url;
    public final StringBuilder response;
    public int responseCode;
    /**
     * Set by the caller before post; entries are written as multipart parts only when multipart is
     * true.
     */
    public Map<String, String> formFields;
    /**
     * Maps each part name to a path on disk whose bytes are streamed as that part.
     */
    public Map<String, String> files;
    /**
     * Keys are lower-cased with Locale.US, so lookups need lower-case names such as
     * "content-type".
     */
    public Map<String, List<String>> responseHeaders;
    private final int timeoutMillis;
    private Map<String, String> requestHeaders = new HashMap<>();
    private HttpURLConnection connection;
    private SSLContext sslContext;
    private boolean multipart;
    private boolean cancelled;
    private String contentType;
    private final String userAgent;

    /**
     * Running counters that post and cancel only ever increment and never reset, so they total
     * over every call on this instance.
     */
    public long nullPointerCount;
    public long timeoutCount;
    public long disconnectErrors;
    public long retryCount;
    public long keyManagementErrors;
    public long keyStoreErrors;
    public long algorithmErrors;

    /**
     * Reset at the start of each post and set only when a socket timeout is caught.
     */
    public boolean timedOut;
    private long connectionErrors;
    public long elapsedMillis;
    public long responseBytes;
    public long bytesSent;
    /**
     * Phases of the last call in ms: connecting, sending the body, waiting for the status line,
     * reading the body.
     */
    public long connectMs;
    public long sendMs;
    public long waitMs;
    public long readMs;

    /**
     * timeoutMillis is used as both the connect and the read timeout; a null headers map keeps the
     * empty map created at the field.
     */
    public HttpRequest(URL url, int timeoutMillis, String contentType, Map<String, String> headers, String userAgent, boolean multipart) {
        this.timeoutMillis = timeoutMillis;
        this.url = url;
        this.response = new StringBuilder();
        this.contentType = contentType;
        this.userAgent = userAgent;
        if (headers != null)
            this.requestHeaders = headers;

        // -1 marks that no status line has been read yet; post sets it back to -1 before every
        // call.
        this.responseCode = -1;
        this.multipart = multipart;
    }

    /**
     * Tries getResponseCode a second time after an IOException; if the second try also fails, that
     * exception leaves post uncaught by its handlers.
     */
    private void readResponseCode() throws IOException {
        try {
            this.responseCode = this.connection.getResponseCode();
        } catch (IOException e) {
            // second attempt after an I/O error
            this.responseCode = this.connection.getResponseCode();
        }
    }

    /**
     * The flag is read and written only under the instance lock, so a cancel from another thread
     * is seen by post.
     */
    private synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private synchronized boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * post clears the flag when it starts, so a cancel only counts once post is running; on the
     * device and API level tested below it sets the flag without disconnecting.
     */
    public final synchronized void cancel() {
        this.setCancelled(true);
        // the connection is left open on Samsung devices running API 26
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O) &&
                "samsung".equalsIgnoreCase(Build.MANUFACTURER))
            return;

        // Disconnecting from this thread makes a blocked read or write in post fail, usually with
        // a SocketException that post then reports as cancelled.
        try {
            if (this.connection != null) {
                this.connection.disconnect();
            }
        } catch (NullPointerException npe) {
            ++this.nullPointerCount;
        } catch (Exception e) {
            ++this.disconnectErrors;
        }
    }

    /**
     * Estimates the multipart body size for fixed-length streaming. Each field adds 65 + 32 + key
     * length + 16 + the value's UTF-8 bytes. Each file adds 65 + 56 + key length + its size on disk. A
     * non-empty body adds 40 more. Example: key "id", value "42" gives 65 + 34 + 16 + 2 + 40 =
     * 157.
     */
    private int contentLength() {
        // Sums an estimate of every part's headers and data, in the same field-then-file order
        // that post writes them.
        int length = 0;

        if (formFields != null && !formFields.isEmpty()) {
            for (String key : formFields.keySet()) {
                length += 65;
                length += 32 + key.length();
                length += 16;
                try {
                    length += formFields.get(key).getBytes("UTF-8").length;
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
        }
        if (files != null && !files.isEmpty()) {
            for (String key : files.keySet()) {
                String filename = files.get(key);
                length += 65;
                length += 56 + key.length();
                // File.length returns 0 for a missing file, and the compound += narrows the long
                // size to int.
                length += new File(filename).length();
            }
        }

        // The 40 bytes cover the closing boundary line and are added only when at least one part
        // exists, so an empty form estimates to 0.
        if (length > 0)
            length += 40;

        // Keeps a total that wrapped below zero from being passed on as a negative length.
        return Math.max(0, length);
    }

    /**
     * retries counts attempts already made: only a value of 0 or less allows one recursive retry
     * after an EOFException. Returns 0 on success, FAIL for 401 or 412, CANCELLED, EXCEPTION, or
     * 100 for other statuses and some errors.
     */
    public final int post(String content, int retries) throws IOException {

        CountingInputStream inputStream = null;
        BufferedReader inputStreamReader = null;

        CountingOutputStream outputStream = null;
        InputStream fileStream = null;
        Writer outputStreamWriter = null;

        int result;

        // Clears every per-call result so values from an earlier call never leak into this one.
        this.setCancelled(false);
        this.responseBytes = 0;
        this.elapsedMillis = 0;
        this.bytesSent = 0;
        this.connectMs = this.sendMs = this.waitMs = this.readMs = 0;
        this.timedOut = false;
        this.responseCode = -1;

        try {
            final long m1 = System.currentTimeMillis();

            // Assigned under the lock so a concurrent cancel either sees null or this connection,
            // never a half-set field.
            synchronized (this) {
                this.connection = (HttpURLConnection) this.url.openConnection();
            }

            // Handles a cancel that arrived while the connection was being opened; the finally
            // block still disconnects it.
            if (this.isCancelled())
                return HttpRequest.CANCELLED;

            if (this.url.getProtocol().equals("https")) {
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                // Pins the protocol to TLS 1.2 for this connection only, through its own socket
                // factory.
                this.sslContext = SSLContext.getInstance("TLSv1.2");
                this.sslContext.init(null, trustManagers, new SecureRandom());
                ((HttpsURLConnection) this.connection).setSSLSocketFactory(this.sslContext.getSocketFactory());
            }

            long t;
            this.connection.setConnectTimeout(this.timeoutMillis);
            this.connection.setReadTimeout(this.timeoutMillis);
            this.connection.setRequestMethod("POST");
            this.connection.setDoOutput(true);

            String boundary = null;

            if (multipart) {
                // Left-pads the decimal millisecond clock to 32 characters and turns the padding
                // into dashes; a 13-digit value gives 19 dashes followed by the digits.
                boundary = String.format("%32s", Long.toString(System.currentTimeMillis(), 10))
                        .replace(' ', '-');
                this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" +
                        boundary);
            } else if (this.contentType != null) {
                this.connection.setRequestProperty("Content-Type", contentType);
            }

            if (!TextUtils.isEmpty(userAgent)) {
                this.connection.setRequestProperty("User-Agent", this.userAgent);
            }

            // Applied after Content-Type and User-Agent, so an entry with the same name replaces
            // those values.
            if (this.requestHeaders != null) {
                for (final String key : this.requestHeaders.keySet()) {
                    this.connection.setRequestProperty(key, this.requestHeaders.get(key));
                }
            }

            // Non-empty content takes priority and fixes the length to its UTF-8 byte count, e.g.
            // "héllo" is 6 bytes; otherwise a multipart body uses the estimate from contentLength.
            if (!TextUtils.isEmpty(content)) {
                this.connection.setFixedLengthStreamingMode(content.getBytes(StandardCharsets.UTF_8).length);
            } else if (this.multipart) {
                this.connection.setFixedLengthStreamingMode(contentLength());
            }

            // getOutputStream is where the connection and any TLS handshake happen, so connectMs
            // covers all setup up to this point.
            outputStream = new CountingOutputStream(this.connection.getOutputStream());
            long phase = System.currentTimeMillis();
            this.connectMs = phase - m1;
            // Form text goes through this writer, while file bytes go straight to outputStream;
            // each part flushes the writer first so the two never interleave out of order.
            outputStreamWriter = new OutputStreamWriter(outputStream);

            if (!multipart) {
                outputStreamWriter.write(content);
            } else {
                if (this.formFields != null && !this.formFields.isEmpty()) {
                    for (final String key : this.formFields.keySet()) {
                        final String value = this.formFields.get(key);
                        // Every part starts with CRLF, two dashes and the boundary, then its
                        // headers and a blank line.
                        final String postFormat = "\r\n--%s" +
                                "\r\nContent-Disposition: form-data; name=\"%s\"" +
                                "\r\nContent-Type: %s" + "\r\n\r\n";
                        // Form values are always labelled as JSON, whatever they contain.
                        final String contentType = "application/json";

                        outputStreamWriter.write(String.format(postFormat, boundary, key, contentType));
                        outputStreamWriter.flush();
                        outputStreamWriter.write(value);
                        outputStreamWriter.flush();
                    }
                }

                if (this.files != null && !this.files.isEmpty()) {
                    for (final String key : this.files.keySet()) {
                        final String filename = this.files.get(key);
                        final String postFormat = "\r\n--%s" +
                                "\r\nContent-Disposition: form-data; name=\"%s\"" +
                                "\r\nContent-Type: %s" + "\r\n\r\n";
                        final String contentType = "application/octet-stream";

                        outputStreamWriter.write(String.format(postFormat, boundary, key, contentType));
                        outputStreamWriter.flush();

                        // Read in 4096-byte chunks; a missing file throws FileNotFoundException,
                        // which no handler here catches, so it leaves post.
                        fileStream = new FileInputStream(filename);
                        final byte[] bytes = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = fileStream.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, bytesRead);
                        }

                        fileStream.close();
                        outputStream.flush();
                    }
                }

                // The boundary with two trailing dashes closes the multipart body.
                outputStreamWriter.write("\r\n--" + boundary + "--" + "\r\n");
            }

            outputStreamWriter.flush();
            outputStreamWriter.close();

            // Taken from the counting wrapper after the writer is closed, so it includes every
            // byte that was written.
            this.bytesSent = outputStream.bytesWritten;

            this.sendMs = System.currentTimeMillis() - phase;
            phase = System.currentTimeMillis();
            // Blocks until the server's status line arrives; waitMs therefore measures server time
            // plus network delay.
            this.readResponseCode();
            this.waitMs = System.currentTimeMillis() - phase;
            phase = System.currentTimeMillis();
            // readMs starts here and so also covers copying the headers.
            final Map<String, List<String>> headerFields = this.connection.getHeaderFields();
            this.responseHeaders = new HashMap<>(headerFields.size());
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                // Skips the null key that HttpURLConnection uses for the status line.
                if (entry.getKey() != null) {
                    this.responseHeaders.put(entry.getKey().toLowerCase(Locale.US),
                            entry.getValue());
                }
            }

            // Only a 200 reads the body; other 2xx codes fall into the last branch.
            if (this.responseCode == HttpURLConnection.HTTP_OK) {
                this.response.setLength(0);

                inputStream = new CountingInputStream(this.connection.getInputStream());
                inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops line terminators, so a multi-line body is stored as one joined
                // string.
                while ((line = inputStreamReader.readLine()) != null) {
                    this.response.append(line);
                }

                this.responseBytes = inputStream.bytesRead;
                this.readMs = System.currentTimeMillis() - phase;
                t = System.currentTimeMillis() - m1;
                // Clamped at zero in case the wall clock moves backwards during the call.
                this.elapsedMillis = Math.max(0, t);

                result = 0;
            } else if (this.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || this.responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                t = System.currentTimeMillis() - m1;
                this.elapsedMillis = Math.max(0, t);
                return HttpRequest.FAIL;
            } else {
                t = System.currentTimeMillis() - m1;
                this.elapsedMillis = Math.max(0, t);
                return HttpRequest.DETERMINE_WHEN_FINISH_PROGRESS;
            }
        } catch (NullPointerException npe) {
            this.isCancelled();
            LocationHelper.logException(npe);
            result = HttpRequest.DETERMINE_WHEN_FINISH_PROGRESS;
        } catch (SocketTimeoutException e) {
            LocationHelper.logException(e);
            this.timedOut = true;
            ++this.timeoutCount;
            result = HttpRequest.EXCEPTION;
        } catch (SocketException e) {
            result = HttpRequest.DETERMINE_WHEN_FINISH_PROGRESS;
            if (!this.isCancelled()) {
                ++this.connectionErrors;
                result = HttpRequest.EXCEPTION;
            }
            LocationHelper.logException(e);
        } catch (EOFException e) {
            ++this.retryCount;
            LocationHelper.logException(e);
            if (retries <= 0)
                result = this.post(content, retries + 1);
            else
                throw e;
        } catch (NoSuchAlgorithmException e) {
            LocationHelper.logException(e);
            ++this.algorithmErrors;
            result = HttpRequest.EXCEPTION;
        } catch (KeyStoreException e) {
            LocationHelper.logException(e);
            ++this.keyStoreErrors;
            result = HttpRequest.EXCEPTION;
        } catch (KeyManagementException e) {
            LocationHelper.logException(e);
            ++this.keyManagementErrors;
            result = HttpRequest.EXCEPTION;
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e2) {
                    // ignore
                }
            }

            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e2) {
                    // ignore
                }
            }

            // Cleared under the lock so a later cancel finds null and does nothing.
            synchronized (this) {
                if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                }
            }
        }

        // A cancel at any point during the call replaces the outcome of the handled paths with
        // CANCELLED.
        return this.isCancelled() ? HttpRequest.CANCELLED : result;
    }
}
