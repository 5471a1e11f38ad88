package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the account portal's sign-in page (https://account.vendor.example/signin), which
 * SafeLoginActivity loads in its WebView. GET answers a form (e-mail, password, sign-in and cancel
 * buttons). Posting it checks the pair against the accounts ("email", "password") of
 * stubs/data/ccr.json and redirects to the same address with the account's data in the query:
 * user_client_uuid and user_client_secret (its CCR client), user_uuid, license_uuid,
 * shared_secret, profile_name, profile_user_type, device_name, device_data_consented. A wrong pair
 * redirects with error_code and error_description, cancel with message=aborted.
 */
final class AccountPortalHandler implements HttpHandler {
    private static final String FORM = "<html><body><form method=\"post\">"
            + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">"
            + "<button name=\"action\" value=\"signin\">Sign in</button>"
            + "<button name=\"action\" value=\"cancel\">Cancel</button></form></body></html>";
    private static final String[] ACCOUNT_PARAMS = {"user_uuid", "license_uuid", "shared_secret", "profile_name",
            "profile_user_type", "device_name", "device_data_consented"};
    private final File accounts;

    AccountPortalHandler(File accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 200, "text/html", FORM, null);
            return;
        }
        Map<String, String> form = MmtHandler.parseQuery(new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String query = "message=aborted";
        if (!"cancel".equals(form.get("action"))) {
            query = "error_code=invalid_credentials&error_description=" + encode("The e-mail address or password is wrong.");
            JsonObject account = CcrTokenHandler.find(accounts, "email", form.get("email"), "password", form.get("password"));
            if (account != null) {
                query = "user_client_uuid=" + encode(account.get("client_uuid").getAsString())
                        + "&user_client_secret=" + encode(account.get("client_password").getAsString());
                for (String param : ACCOUNT_PARAMS) {
                    query += "&" + param + "=" + encode(account.get(param).getAsString());
                }
            }
        }
        String location = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + "?" + query;
        StubServer.send(exchange, 302, "text/plain", "", Collections.singletonMap("Location", location));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
