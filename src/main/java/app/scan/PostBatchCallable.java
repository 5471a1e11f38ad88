/*
 * Sends telemetry batches from a BatchSource by HTTP POST. call checks isReady, then sendAll posts
 * batches one after another, each compressed by PendingRequest.compress, until one fails or
 * nextBatch yields nothing. It then reports SUCCESS, ERROR or NO_EVENTS through onResult.
 * sendBatch returns true when a batch counts as failed, and a 401 or 403 response also calls
 * onUnauthorized and ReporterRegistry.report.
 */
package app.scan;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class PostBatchCallable implements Callable<Object> {
  /**
   * Callbacks the sender uses to obtain, return and report on batches; onResult is called exactly
   * once per call.
   */
  public interface BatchSource {
    enum Result {
      SUCCESS,
      ERROR,
      NO_EVENTS,
    }

    /**
     * Returns whether the caller is ready to submit requests.
     */
    boolean isReady();

    PendingRequest nextBatch();

    void requeue(PendingRequest request);

    void onUnauthorized();

    void onResult(Result result);
  }

  private static final String TAG = "Upstream.PostBatchCallable";

  private final String userAgent;
  private final URL url;
  private final SSLSocketFactory sslSocketFactory;
  private final BatchSource source;
  private final HashMap<String, String> extraHeaders;

  public PostBatchCallable(BatchSource source, URL url, String sdkVersion,
      SSLSocketFactory sslSocketFactory, HashMap<String, String> headers) {
    this.source = source;
    this.url = url;
    // Built once per instance from JVM and OS system properties, the Android release and the SDK
    // version passed in.
    this.userAgent = System.getProperty("java.vm.name") + '/' + System.getProperty("java.vm.version") + " (" + System.getProperty("os.name") + "; Android " + Build.VERSION.RELEASE + ") DataPipeline/" + sdkVersion + " (Android Client SDK)";
    this.sslSocketFactory = sslSocketFactory;
    this.extraHeaders = headers;
  }

  /**
   * Sends the pending batches and reports the outcome to the source.
   */
  @Override
  public final Object call() {
    // When the source is not ready, nothing is fetched and the run counts as ERROR.
    if (!source.isReady()) {
      source.onResult(BatchSource.Result.ERROR);
      return null;
    }

    PendingRequest next = source.nextBatch();
    BatchSource.Result result;
    // A null or empty first batch means NO_EVENTS, and no connection is opened.
    if (next == null || next.events.size() == 0) {
      result = BatchSource.Result.NO_EVENTS;
    } else {
      boolean failed = sendAll(next);
      if (failed) {
        result = BatchSource.Result.ERROR;
      } else {
        result = BatchSource.Result.SUCCESS;
      }
    }
    source.onResult(result);
    return null;
  }

  /**
   * Synchronized, so concurrent calls on one instance run their send loops one at a time.
   */
  private synchronized boolean sendAll(PendingRequest next) {
    boolean failed = false;
    // Stops at the first batch that sendBatch reports as failed, or when nextBatch returns null or
    // an empty batch; a failure makes call report ERROR.
    while (!failed && next != null && next.events.size() > 0) {
      failed = sendBatch(next);
      if (!failed) {
        // A batch that did not fail is passed to requeue before the next one is fetched.
        source.requeue(next);
        next = source.nextBatch();
      }
    }
    return failed;
  }

  private boolean sendBatch(PendingRequest pendingRequest) {
    // The body is compressed once, and its length becomes the Content-Length header.
    byte[] body = pendingRequest.compress();

    UpstreamLog.logDebug(TAG, String.format(Locale.US, "Creating request with %d events (%d characters, %d bytes)", pendingRequest.events.size(), pendingRequest.charCount, body.length));
    HttpURLConnection connection = openConnection(body.length);
    boolean failed = true;
    if (connection != null) {
      boolean shouldRetry;
      try {
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.write(body);
        out.flush();
        out.close();

        int code = connection.getResponseCode();
        // Any code below 300 counts as sent, for example 200 or 204.
        if (code < 300) {
          failed = false;
          UpstreamLog.logDebug(TAG, String.format(Locale.US, "Successfully sent %d events (%d characters, %d bytes)", pendingRequest.events.size(), pendingRequest.charCount, body.length));
        } else {
          // Retry authorization failures, timeouts and some server errors
          shouldRetry = code == 401 // Unauthorized
              || code == 403 // Forbidden
              || code == 408 // Request timeout
              || code == 500 // Internal server error
              || code == 503 // Service unavailable
              || code == 504; // Gateway time out

          InputStream errorStream = connection.getErrorStream();
          StringBuilder resp = new StringBuilder();
          // The error stream is null when the response carries no body
          if (errorStream != null) {
            BufferedReader stringBuilder = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
            String next;
            while ((next = stringBuilder.readLine()) != null) {
              resp.append(next);
            }
            stringBuilder.close();
          }

          // Special handling for authorization errors (401, 403)
          if (code == 401 || code == 403) {
            // Lets the source react to the rejected request before the registered Reporter is
            // notified.
            source.onUnauthorized();
            ReporterRegistry.report();
          }
          UpstreamLog.logDebug(TAG, String.format(Locale.US, "Failed to send %d events (%d characters, %d bytes)", pendingRequest.events.size(), pendingRequest.charCount, body.length));
          UpstreamLog.logError(TAG, "Upstream error (" + code + "): " + resp.toString() + (shouldRetry ? " [retrying later]" : " [dropping events]"));
          // Returns true only for the listed codes; for example, 400 returns false, so sendAll
          // carries on exactly as it would after a success.
          return shouldRetry;
        }
      } catch (ProtocolException ex) {
        // Clearing failed makes sendAll treat this batch like a sent one and continue with the
        // next.
        failed = false;
        // Protocol errors drop the batch
        UpstreamLog.logError(TAG, "Upstream error: " + ex.toString() + " [dropping events]");
      } catch (IOException ex) {
        // Other I/O errors keep the batch for a later retry
        UpstreamLog.logError(TAG, "Upstream error: " + ex.toString() + " [retrying later]");
      } finally {
        // Runs on every path, including the early return for error codes.
        connection.disconnect();
      }
    }

    // Stays true when openConnection returned null, so the batch is retried later.
    return failed;
  }

  /**
   * Returns a configured connection that is not yet connected, or null when URL.openConnection throws.
   */
  private HttpURLConnection openConnection(int contentLength) {
    HttpURLConnection connection = null;
    try {
      String u = url.toString();
      URL newUrl = new URL(u);
      connection = (HttpURLConnection) newUrl.openConnection();
      connection.setDoOutput(true);
      connection.setDoInput(true);
      // Redirects are not followed, so a 3xx answer reaches the error branch.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("Charset", "utf-8");
      // Must equal the compressed body length passed in by sendBatch.
      connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
      connection.setRequestProperty("User-Agent", userAgent);

      if (extraHeaders != null) {
        for (Map.Entry<String, String> extraHeader : extraHeaders.entrySet()) {
          connection.setRequestProperty(extraHeader.getKey(), extraHeader.getValue());
        }
      }

      // Connect and read timeouts are 10,000 ms each; a timeout surfaces as an IOException, so the
      // batch is kept for retry.
      connection.setConnectTimeout(10 * 1000);
      connection.setReadTimeout(10 * 1000);

      // The custom socket factory is applied only to HTTPS connections.
      if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
        ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
      }
    } catch (IOException ex) {
      UpstreamLog.logError(TAG, "Upstream connection error: " + ex.toString());
    }

    return connection;
  }
}
