/*
 * Detects links that carry another web address in their query by a plain substring search over the
 * lowercased text after the first '?'.
 */
package app.scan;

import java.util.Locale;

/**
 * The URL filter of parental control: a link whose query carries another address (a redirector or
 * web proxy) leads to a page its own rating does not cover. Webmail wraps the links of its mails
 * this way, so OrspRuleHelper lets it pass there.
 */
public final class UrlFilter {
    private UrlFilter() {
    }

    /** True when the query holds a parameter whose value is an http(s) address, plain or encoded. */
    public static boolean matches(String url) {
        int query = url.indexOf('?');
        if (query < 0) {
            return false;
        }
        // Lowercasing lets "=HTTP%3A" match the encoded pattern, and a '#' fragment is searched
        // too, since everything after '?' is kept; a null url throws NullPointerException.
        String params = url.substring(query + 1).toLowerCase(Locale.US);
        return params.contains("=http://") || params.contains("=https://")
                || params.contains("=http%3a") || params.contains("=https%3a");
    }
}
