/*
 * Gets a verdict from a remote service through two chained HTTP POSTs, retrying failed attempts.
 * The first POST goes to the URL from getSetting("dnscheck", "urlping") plus its params and must
 * return a ping_url; the second goes to that ping_url, with apikey added when present, and its
 * "verdict" text maps to GOOD, UNCERTAIN or HIJACKED. check is the entry point and performCheck
 * runs the loop, writing each outcome into the task's resultCode and checking for cancellation
 * under the instance lock before each request. retryCount is shared between the loop and
 * classifyError.
 */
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
    /**
     * Replaced for every request; each response is read from the most recent one.
     */
    private HttpRequest connection;
    /**
     * Counts server errors seen by classifyError; reset at the start of each performCheck and
     * after reauthentication.
     */
    private int retryCount = 0;
    private ScanRequestBuilder requestBuilder;

    public UrlPingChecker(final ScanRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Deprecated
    private SqlStatementRunner.Verdict performCheck(final ArchiveScanTask rscanTask) {
        // Stays UNKNOWN unless the second request runs, and it is what gets returned on
        // cancellation.
        SqlStatementRunner.Verdict verdict = SqlStatementRunner.Verdict.UNKNOWN;
        final RetryTimeouts retryTimeouts = new RetryTimeouts();
        this.retryCount = 0x0;
        boolean retry = true;
        while (retry) {
            // Cleared at the start of each attempt so the retry test below sees only this
            // attempt's outcome.
            rscanTask.resultCode = 0x0;
            synchronized (this) {
                if (rscanTask.state == ScanTask.TaskState.CANCELLED) {
                    rscanTask.resultCode = 0x67;
                    return verdict;
                }
            }
            try {
                // The first request resolves the ping URL, the second one fetches the verdict from it.
                final StringBuilder stringBuilder = new StringBuilder(this.requestBuilder.getSetting("dnscheck",
                        "urlping"));
                // Produces the setting value followed by "?k=v&..." from the params map.
                ScanRequestBuilder.appendParams(stringBuilder, this.requestBuilder.getParams("dnscheck", "urlping"), true);
                final String checkUrl = stringBuilder.toString();
                String pingUrl;
                synchronized (this) {
                    if (rscanTask.state == ScanTask.TaskState.CANCELLED) {
                        rscanTask.resultCode = 0x67;
                        return verdict;
                    }
                    pingUrl = null;
                }
                final URL apiUrl = new URL(checkUrl);
                final Map<String, String> requestProperties = this.requestBuilder.getHeaders("dnscheck", "urlping");
                final String userAgent = UserAgentData.getUserAgent(ScanService.appContext);
                this.connection = new HttpRequest(apiUrl, 0x2710, "text/plain; charset=utf-8", requestProperties, userAgent, false);

                // A nonzero send result is turned into a code by classifyError from the HTTP
                // status; zero means the body is parsed as JSON.
                final int sendResult = this.connection.post("", 0x0);
                final int statusCode = this.connection.responseCode;
                if (sendResult != 0x0) {
                    rscanTask.resultCode = this.classifyError(statusCode);
                } else {
                    final JSONObject reply = new JSONObject(this.connection.response.toString());
                    if (reply.has("ping_url")) {
                        final StringBuffer stringBuffer = new StringBuffer(reply.getString("ping_url"));
                        final Map<String, String> urlPingParams = requestBuilder.getParams(
                                "dnscheck",
                                "urlping"
                        );
                        // Only the apikey parameter is carried over to the ping URL, attached with
                        // '?' after ping_url as given.
                        if (urlPingParams.containsKey("apikey")) {
                            stringBuffer.append("?");
                            stringBuffer.append("apikey");
                            stringBuffer.append("=");
                            stringBuffer.append(urlPingParams.get("apikey"));
                        }
                        pingUrl = stringBuffer.toString();
                    } else {
                        rscanTask.resultCode = 0x64;
                    }
                }
                // pingUrl stays null when the first request failed or lacked ping_url, which skips
                // the second request.
                if (!TextUtils.isEmpty(pingUrl)) {
                    synchronized (this) {
                        if (rscanTask.state == ScanTask.TaskState.CANCELLED) {
                            rscanTask.resultCode = 0x67;
                            return verdict;
                        }
                    }
                    // Copied into verdict even when the second request fails, so a failed attempt
                    // leaves verdict UNKNOWN.
                    SqlStatementRunner.Verdict pingVerdict = SqlStatementRunner.Verdict.UNKNOWN;
                    final URL pingApiUrl = new URL(pingUrl);
                    final HashMap<String, String> pingProperties = new HashMap<>();
                    final String pingUserAgent = UserAgentData.getUserAgent(ScanService.appContext);
                    this.connection = new HttpRequest(pingApiUrl, 0x2710, "text/plain; charset=utf-8", pingProperties, pingUserAgent,
                            false);
                    final int pingSendResult = this.connection.post("", 0x0);
                    final int pingStatusCode = this.connection.responseCode;
                    if (pingSendResult != 0x0) {
                        rscanTask.resultCode = this.classifyError(pingStatusCode);
                    } else {
                        final JSONObject pingReply = new JSONObject(this.connection.response.toString());
                        if (pingReply.has("verdict")) {
                            final String verdictText = pingReply.getString("verdict");
                            // Matching ignores case, so "GOOD" and "good" both give GOOD; any
                            // other text sets 0x64.
                            if (verdictText.equalsIgnoreCase("good")) {
                                pingVerdict = SqlStatementRunner.Verdict.GOOD;
                            } else if (verdictText.equalsIgnoreCase("uncertain")) {
                                pingVerdict = SqlStatementRunner.Verdict.UNCERTAIN;
                            } else if (verdictText.equalsIgnoreCase("hijacked")) {
                                pingVerdict = SqlStatementRunner.Verdict.HIJACKED;
                            } else {
                                rscanTask.resultCode = 0x64;
                                pingVerdict = SqlStatementRunner.Verdict.UNKNOWN;
                            }
                        } else {
                            // A reply without "verdict" sets 0x64 whether or not it has
                            // error_code.
                            if (pingReply.has("error_code")) {
                                pingReply.getInt("error_code");
                            }
                            rscanTask.resultCode = 0x64;
                        }
                    }
                    verdict = pingVerdict;
                }
            } catch (UltralightAuthenticationException ex) {
                ex.getMessage();
                rscanTask.resultCode = 0x66;
            } catch (UltralightAuthNetworkException ex) {
                ex.getMessage();
                rscanTask.resultCode = 0x68;
            } catch (IOException ex) {
                ex.getMessage();
                rscanTask.resultCode = 0x68;
            } catch (JSONException ex) {
                ex.getMessage();
                rscanTask.resultCode = 0x64;
            }

            // Any nonzero code retries only while RetryTimeouts has retries left or a positive
            // overrideTimeout, and waitNextTimeout then decides whether the loop continues; when
            // it stops, the current verdict is returned.
            if (rscanTask.resultCode != 0x0) {
                if (retryTimeouts.remainingRetries > 0 || retryTimeouts.overrideTimeout > 0L) {
                    retry = true;
                } else {
                    retry = false;
                }
                if (retry) {
                    retry = retryTimeouts.waitNextTimeout();
                }
                // Before retrying after 0x66, the session is renewed and retryCount reset, so the
                // next 5xx is classified 0x64 again.
                if (rscanTask.resultCode == 0x66 && retry) {
                    requestBuilder.reauthenticate();
                    this.retryCount = 0;
                }
                continue;
            }
            // A zero code means the attempt finished, so the loop ends.
            retry = false;
        }
        return verdict;
    }

    @Deprecated
    public final SqlStatementRunner.Verdict check(final ArchiveScanTask scantask) {
        // A null task returns UNKNOWN without touching the task's code.
        final SqlStatementRunner.Verdict verdict = SqlStatementRunner.Verdict.UNKNOWN;
        if (scantask == null) {
            return verdict;
        }
        // A task already cancelled gets 0x67 and UNKNOWN without any request being sent.
        synchronized (this) {
            if (scantask.state == ScanTask.TaskState.CANCELLED) {
                scantask.resultCode = 0x67;
                return verdict;
            }
        }
        // verdict is still UNKNOWN here, so every uncancelled task goes through performCheck.
        if (verdict == SqlStatementRunner.Verdict.UNKNOWN) {
            return this.performCheck(scantask);
        }
        return verdict;
    }

    @Deprecated
    private int classifyError(final int responseCode) {
        switch (responseCode) {
            case -1:
                return 0x68;
            case 401:
                return 0x66;
            default:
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
