/*
 * Builds scan service request URLs and defines the lookups subclasses must supply: settings, query
 * parameters, headers and session handling. The static helpers append query pairs, choosing '?'
 * for the first pair and '&' for later ones, while appendRespmodQuery writes a fixed respmod path
 * followed by flags read as booleans from the shared settings store.
 */
package app.scan;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.util.Map;

public abstract class ScanRequestBuilder {
    protected UltralightSettings store;

    protected ScanRequestBuilder(final UltralightSettings store) {
        this.store = store;
    }

    /**
     * b says whether sb has no query yet; only the first entry gets '?', so {a=1, b=2} with true
     * appends "?a=1&b=2". Keys and values go in unencoded, in the map's iteration order.
     */
    public static void appendParams(final StringBuilder sb, final Map<String, String> map, boolean b) {
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            final String s = entry.getKey() + '=' + entry.getValue();
            if (b) {
                sb.append('?');
            } else {
                sb.append('&');
            }
            sb.append(s);
            b = false;
        }
    }

    /**
     * The path already opens the query with '?', so every flag follows with '&', each set to 1 or
     * 0 from its ULSETT key; b adds "&test_call=1" at the end.
     */
    public final void appendRespmodQuery(final StringBuilder sb, final boolean b) {
        sb.append("/respmod");
        sb.append('?');
        sb.append("scan_riskware=1");
        sb.append('&');
        sb.append("scan_archives=0");
        this.appendFlag(sb, "allow_upstream_qos_component_telemetry", "ULSETT_a5", false);
        this.appendFlag(sb, "allow_upstream_qos_service_telemetry", "ULSETT_a6", false);
        this.appendFlag(sb, "allow_upstream_crash_trace", "ULSETT_a7", false);
        this.appendFlag(sb, "allow_upstream_crash_dump", "ULSETT_a8", false);
        this.appendFlag(sb, "allow_upstream_metadata", "ULSETT_a9", false);
        this.appendFlag(sb, "allow_upstream_application_files", "ULSETT_a10", false);
        this.appendFlag(sb, "allow_upstream_data_files", "ULSETT_a16", false);
        this.appendFlag(sb, "allow_3rd_hash_lookup", "ULSETT_a17", false);
        this.appendFlag(sb, "allow_3rd_cloud_upload", "ULSETT_a18", false);

        if (b) {
            appendTestCall(sb, false);
        }
    }

    /**
     * For example, with ULSETT_a6 true and b false this appends
     * "&allow_upstream_qos_service_telemetry=1".
     */
    private void appendFlag(final StringBuilder sb, final String str, final String s, final boolean b) {
        if (b) {
            sb.append('?');
        } else {
            sb.append('&');
        }
        sb.append(str);
        if (this.store.getBoolean(s)) {
            sb.append("=1");
        } else {
            sb.append("=0");
        }
    }

    public static final void appendTestCall(final StringBuilder sb, final boolean b) {
        if (b) {
            sb.append('?');
        } else {
            sb.append('&');
        }
        sb.append("test_call=1");
    }

    /**
     * UrlPingChecker calls these lookups with the pair ("dnscheck", "urlping").
     */
    public abstract String getSetting(final String p0, final String p1) throws UltralightAuthNetworkException, UltralightAuthenticationException;

    public abstract Map<String, String> getParams(final String p0, final String p1) throws UltralightAuthenticationException;

    public abstract Map<String, String> getHeaders(final String p0, final String p1) throws UltralightAuthenticationException;

    public abstract void reauthenticate();

    public abstract void resetSession();
}
