/*
 * Posts the login token provider's JSON to the request URL held by BaseRequest. It maps the HTTP
 * status to a numeric status field and returns an ApiConfig built from the reply, but only when
 * the status is OK. In every other case, and on any exception, it returns null.
 */
package app.scan;

public final class UrlFetcher extends BaseRequest {
    private final LoginRequest tokenProvider;

    public UrlFetcher(String doormanUrl, String userAgent, LoginRequest tokenProvider) {
        super(doormanUrl, userAgent, null);
        this.tokenProvider = tokenProvider;
    }

    public final ApiConfig execute() {
        // When the reply is null, this empty text is what ApiConfig receives.
        String response = "";
        try {
            HttpRequest http = new HttpRequest(new java.net.URL(this.url), 10000, "", null, this.userAgent, false);
            String jsonRequest = String.valueOf(this.tokenProvider.toJson());
            // Preset to -1, so if post leaves the code unchanged it maps to status 5.
            int statusCode = -1;
            http.responseCode = statusCode;
            http.post(jsonRequest, 2);
            statusCode = http.responseCode;
            // Status values: 1 = OK, 4 = forbidden, 5 = any other failure
            switch (statusCode) {
                case 200:
                    this.status = 1;
                    break;
                case 403:
                    this.status = 4;
                    break;
                default:
                    this.status = 5;
                    break;
            }
            Object[] logArgs = new Object[2];
            logArgs[0] = statusCode;
            logArgs[1] = this.status;
            if (this.status == 1) {
                // On 200, a null response still yields an ApiConfig, built from the empty string.
                if (null != http.response) {
                    response = http.response.toString();
                }
                return new ApiConfig(response);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
