package app.scan;

import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public final class UrlPingChecker {
    private HttpRequest connection;
    private int retryCount = 0;
    private ScanRequestBuilder requestBuilder;

    public UrlPingChecker(final ScanRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Deprecated
    private SqlStatementRunner.Verdict performCheck(final ArchiveScanTask rscanTask) {
        SqlStatementRunner.Verdict verdict = SqlStatementRunner.Verdict.UNKNOWN;
        final RetryTimeouts retryTimeouts = new RetryTimeouts();
        // Counts 5xx replies for classifyError. It is reset per call so that an earlier check
        // cannot make this check's first server error escalate.
        this.retryCount = 0x0;
        boolean b2 = true;
        while (b2) {
            // Cleared on every pass so only this attempt's outcome decides whether to retry.
            rscanTask.retries = 0x0;
            synchronized (this) {
                // Cancellation is checked under this lock before each request, so a cancelled task
                // never starts another round trip.
                if (rscanTask.state == ScanTask.TaskState.CANCELLED) {
                    rscanTask.retries = 0x67;
                    return verdict;
                }
            }
            try {
                // The first request resolves the ping URL, the second one fetches the verdict from it.
                final StringBuilder stringBuilder = new StringBuilder(this.requestBuilder.getSetting("dnscheck",
                        "urlping"));
                ScanRequestBuilder.appendParams(stringBuilder, this.requestBuilder.getParams("dnscheck", "urlping"), true);
                final String format = stringBuilder.toString();
                String headers;
                synchronized (this) {
                    if (rscanTask.state == ScanTask.TaskState.CANCELLED) {
                        rscanTask.retries = 0x67;
                        return verdict;
                    }
                    headers = null;
                }
                final URL apiUrl = new URL(format);
                final Map<String, String> requestProperties = this.requestBuilder.getHeaders("dnscheck", "urlping");
                final String userAgent = UserAgentData.getUserAgent(ScanService.appContext);
                this.connection = new HttpRequest(apiUrl, 0x2710, "text/plain; charset=utf-8", requestProperties, userAgent, false);

                final int send = this.connection.post("", 0x0);
                final int statusCode = this.connection.responseCode;
                // A nonzero send result is a failure, and the error code is derived from the HTTP
                // status.
                if (send != 0x0) {
                    rscanTask.retries = this.classifyError(statusCode);
                } else {
                    final JSONObject jsonObject = new JSONObject(this.connection.response.toString());
                    if (jsonObject.has("ping_url")) {
                        final StringBuffer stringBuffer = new StringBuffer(jsonObject.getString("ping_url"));
                        final Map<String, String> urlPingParams = requestBuilder.getParams(
                                "dnscheck",
                                "urlping"
                        );
                        // Only apikey is carried over to the ping URL; the other params went to
                        // the first request only. A ping_url P becomes P + "?apikey=" + key.
                        if (urlPingParams.containsKey("apikey")) {
                            stringBuffer.append("?");
                            stringBuffer.append("apikey");
                            stringBuffer.append("=");
                            stringBuffer.append(urlPingParams.get("apikey"));
                        }
                        headers = stringBuffer.toString();
                    } else {
                        rscanTask.retries = 0x64;
                    }
                }
                // headers holds the ping URL. It stays null when the first request failed or
                // lacked ping_url, which skips the second request.
                if (!TextUtils.isEmpty(headers)) {
                    synchronized (this) {
                        if (rscanTask.state == ScanTask.TaskState.CANCELLED) {
                            rscanTask.retries = 0x67;
                            return verdict;
                        }
                    }
                    SqlStatementRunner.Verdict verdict2 = SqlStatementRunner.Verdict.UNKNOWN;
                    final URL apiUrl2 = new URL(headers);
                    // The second request carries no headers from the builder.
                    final HashMap<String, String> requestProperties2 = new HashMap<>();
                    final String userAgent2 = UserAgentData.getUserAgent(ScanService.appContext);
                    this.connection = new HttpRequest(apiUrl2, 0x2710, "text/plain; charset=utf-8", requestProperties2, userAgent2,
                            false);
                    final int send2 = this.connection.post("", 0x0);
                    final int statusCode2 = this.connection.responseCode;
                    if (send2 != 0x0) {
                        rscanTask.retries = this.classifyError(statusCode2);
                    } else {
                        final JSONObject jsonObject2 = new JSONObject(this.connection.response.toString());
                        if (jsonObject2.has("verdict")) {
                            final String string = jsonObject2.getString("verdict");
                            // Matching ignores case. Any other verdict text leaves UNKNOWN and
                            // counts as an error, so it is retried.
                            if (string.equalsIgnoreCase("good")) {
                                verdict2 = SqlStatementRunner.Verdict.GOOD;
                            } else if (string.equalsIgnoreCase("uncertain")) {
                                verdict2 = SqlStatementRunner.Verdict.UNCERTAIN;
                            } else if (string.equalsIgnoreCase("hijacked")) {
                                verdict2 = SqlStatementRunner.Verdict.HIJACKED;
                            } else {
                                rscanTask.retries = 0x64;
                                verdict2 = SqlStatementRunner.Verdict.UNKNOWN;
                            }
                        } else {
                            // A reply without verdict is an error even when it carries error_code.
                            if (jsonObject2.has("error_code")) {
                                jsonObject2.getInt("error_code");
                            }
                            rscanTask.retries = 0x64;
                        }
                    }
                    verdict = verdict2;
                }
            } catch (UltralightAuthenticationException ex) {
                ex.getMessage();
                rscanTask.retries = 0x66;
            } catch (UltralightAuthNetworkException ex2) {
                ex2.getMessage();
                rscanTask.retries = 0x68;
            } catch (IOException ex3) {
                ex3.getMessage();
                rscanTask.retries = 0x68;
            } catch (JSONException ex4) {
                ex4.getMessage();
                rscanTask.retries = 0x64;
            }

            if (rscanTask.retries != 0x0) {
                // Another attempt is possible while retries remain or an override timeout is set.
                // waitNextTimeout then waits and may still end the loop.
                if (retryTimeouts.remainingRetries > 0 || retryTimeouts.overrideTimeout > 0L) {
                    b2 = true;
                } else {
                    b2 = false;
                }
                if (b2) {
                    b2 = retryTimeouts.waitNextTimeout();
                }
                // Reauthenticate only when another attempt follows. Resetting retryCount means the
                // next 5xx again maps to 0x64 first.
                if (rscanTask.retries == 0x66 && b2) {
                    requestBuilder.reauthenticate();
                    this.retryCount = 0;
                }
                continue;
            }
            b2 = false;
        }
        return verdict;
    }

    @Deprecated
    public final SqlStatementRunner.Verdict check(final ArchiveScanTask scantask) {
        // A null task returns UNKNOWN without touching the task's code.
        final SqlStatementRunner.Verdict performCheck = SqlStatementRunner.Verdict.UNKNOWN;
        if (scantask == null) {
            return performCheck;
        }
        synchronized (this) {
            if (scantask.state == ScanTask.TaskState.CANCELLED) {
                scantask.retries = 0x67;
                return performCheck;
            }
        }
        if (performCheck == SqlStatementRunner.Verdict.UNKNOWN) {
            return this.performCheck(scantask);
        }
        return performCheck;
    }

    @Deprecated
    private int classifyError(final int responseCode) {
        switch (responseCode) {
            case -1:
                return 0x68;
            case 401:
                return 0x66;
            default:
                // 0x1F4 up to 0x258 excluded is 500 to 599. The first such reply in a check gives
                // 0x64 and every later one gives 0x66.
                if (responseCode >= 0x1F4 && responseCode < 0x258) {
                    // A repeated server error is reported like an authentication failure.
                    final boolean b = this.retryCount <= 0;
                    ++this.retryCount;
                    if (b) {
                        return 0x64;
                    }
                    return 0x66;
                }
                return 0x64;
        }
    }
}
