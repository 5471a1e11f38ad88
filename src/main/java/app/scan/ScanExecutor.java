/*
 * Posts submitted requests one at a time on a single background thread and hands back a Future
 * holding an integer status. Each Fetcher resolves its URL and headers from the shared config and
 * posts the request as JSON. A failed post waits on the shared RetryTimeouts, honouring any
 * Retry-After header, before it is sent again. close() marks the executor closed and resets the
 * retry barrier, so a waiting fetcher is released. After that, later submits yield null and
 * running fetchers report 103. Status 101 means no URL could be resolved and 100 means an I/O
 * failure.
 */
package app.scan;

import android.content.Context;

import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * OBUS communication utility.
 */
public final class ScanExecutor
    implements Closeable
{
    private final ExecutorService executor;

    /**
     * Volatile because the worker thread polls it without taking the executor's lock.
     */
    volatile boolean closed;

    final ScanRequestBuilder config;
    final String deviceId;

    /**
     * One retry state is shared by all fetchers; the single-thread executor keeps more than one
     * fetcher from using it at a time.
     */
    final RetryTimeouts state;

    ScanExecutor(Context context, ScanRequestBuilder config, RetryTimeouts state)
    {
        this.deviceId = UserAgentData.getUserAgent(context);
        this.config = config;
        this.state = state;

        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final synchronized void close()
    {
        closed = true;
        // Resetting the barrier releases a fetcher blocked in waitNextTimeout, so it can see the
        // closed flag and return 103.
        state.barrier.reset();
        executor.shutdown();
    }

    /**
     * Returns null instead of throwing when the executor has been shut down by close(), so callers
     * must check for null.
     */
    public final synchronized Future<Integer> submit(ClientProvider.Metadata request)
    {
        Future<Integer> future;
        try
        {
            future = executor.submit(new Fetcher(request));
        }
        catch (RejectedExecutionException ignore)
        {
            future = null;
        }
        return future;
    }

    final class Fetcher
        implements Callable<Integer>
    {
        private final ClientProvider.Metadata request;
        private Map<String, String> headers;

        private URL url;

        private ScanExecutor owner = ScanExecutor.this;

        public Fetcher(ClientProvider.Metadata request)
        {
            this.request = request;
        }

        private void resolveUrl()
        {
            // Both fields are cleared first, so an authentication failure leaves them null, which
            // call() reports as 101.
            this.url = null;
            this.headers = null;

            String queryId = this.request.getKey();
            try
            {
                this.url = ClientProvider.buildObusUrl(this.owner.config, queryId);
                this.headers = this.owner.config.getHeaders("obus", queryId);
            }
            catch (UltralightAuthenticationException ignore) { }
        }

        @Override
        public final Integer call()
        {
            // 103: cancelled
            if (this.owner.closed)
            {
                return 103;
            }

            ScanExecutor parent = this.owner;
            RetryTimeouts retryState = parent.state;
            // Each request starts with a cleared barrier and a full retry budget of one retry per
            // configured timeout.
            retryState.barrier.reset();

            retryState.remainingRetries = retryState.timeouts.length;

            // 101: no URL could be resolved
            resolveUrl();
            if (this.url == null)
            {
                return 101;
            }

            int httpStatus = 100;
            boolean proceed = !this.owner.closed;
            boolean authRefreshed = false;

            URL reqUrl = null;
            String deviceId = null;
            while ((proceed) && (!this.owner.closed))
            {
                reqUrl = this.url;
                Map<String, String> headers = this.headers;
                deviceId = this.owner.deviceId;

                HttpRequest httpReq =
                    new HttpRequest(reqUrl, 5000, "application/octet-stream", headers, deviceId, false);

                try
                {
                    // An IOException ends the request at once with 100, without any retry.
                    httpStatus = httpReq.post(this.request.toJson().toString(), 0);
                }
                catch (IOException ignore)
                {
                    return 100;
                }

                // A status of 0 from post ends the loop, and that 0 is returned unless the
                // executor has closed meanwhile.
                if (httpStatus == 0)
                {
                    break;
                }

                // A missing or non-numeric Retry-After leaves -1, which becomes an override of
                // -1000 ms below.
                long timeoutSeconds = -1L;
                Map<String, List<String>> responseHeaders = httpReq.responseHeaders;
                if (responseHeaders != null)
                {
                    try
                    {
                        if (responseHeaders.containsKey("retry-after"))
                        {
                            String headerValue = responseHeaders.get("retry-after").get(0);
                            timeoutSeconds = Long.parseLong(headerValue);
                        }
                    }
                    catch (NumberFormatException ignore) { }
                }

                // On a 401 the config re-authenticates and the URL and headers are resolved again.
                // The first 401 without a Retry-After is retried immediately; any later one waits
                // like other failures.
                if (httpReq.responseCode == 401)
                {
                    this.owner.config.reauthenticate();

                    resolveUrl();
                    if (this.url == null)
                    {
                        return 101;
                    }

                    if ((authRefreshed) || (timeoutSeconds > 0L))
                    {
                        // Retry-After is taken in seconds and capped at one minute, for example 30
                        // gives 30000 ms and 120 gives 60000 ms.
                        retryState.overrideTimeout = (timeoutSeconds > 60L ? 60000L : timeoutSeconds * 1000L);
                        // A false result from the wait ends the loop, returning the last HTTP
                        // status.
                        proceed = retryState.waitNextTimeout();
                    }
                    else
                    {
                        // Retry once at once with refreshed authentication.
                        authRefreshed = true;
                    }
                }
                else
                {
                    retryState.overrideTimeout = (timeoutSeconds > 60L ? 60000L : timeoutSeconds * 1000L);
                    proceed = retryState.waitNextTimeout();
                }
            }

            // Closing takes precedence over any status obtained.
            return (this.owner.closed) ? 103 : httpStatus;
        }
    }

}
