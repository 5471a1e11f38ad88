/*
 * Holds the endpoint, user agent and header map that a concrete request sends, all fixed at
 * construction. status is public and mutable, so the code performing the call records its outcome
 * there.
 */
package app.scan;

import java.util.Map;

/**
 * A request to one of the reputation cloud's services. status tells how the last call ended:
 * 1 OK, 4 refused (the login must be renewed), 5 any other failure.
 */
public abstract class BaseRequest {
    protected final String url;
    protected final String userAgent;
    protected final Map<String, String> headers;
    public int status;

    protected BaseRequest(String url, String userAgent, Map<String, String> headers) {
        this.url = url;
        this.userAgent = userAgent;
        this.headers = headers;
    }
}
