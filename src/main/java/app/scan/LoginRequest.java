/*
 * Builds the JSON body of a login from the values fixed at construction. toJson builds a new
 * object on each call, so it can be called repeatedly.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Body of a login at the token (doorman) service:
 * {"request_apis":{api:{}},"credentials":{"username","password_sha1"},"client_name","auth_type"}.
 */
public final class LoginRequest {
    private final String authType;
    private final String clientName;
    private final String user;
    private final String password;
    private final List<RequestHeader> apis;

    public LoginRequest(String authType, String clientName, String user, String password, List<RequestHeader> apis) {
        this.authType = authType;
        this.clientName = clientName;
        this.user = user;
        this.password = password;
        this.apis = apis;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject requestApis = new JSONObject();
        // Each RequestHeader writes its own entry into request_apis. A null list throws
        // NullPointerException here, and an empty list leaves request_apis as {}.
        for (RequestHeader api : apis) {
            api.addTo(requestApis);
        }
        JSONObject credentials = new JSONObject();
        credentials.put("username", user);
        // The password is written as given under password_sha1; no hashing happens in this class.
        credentials.put("password_sha1", password);
        JSONObject request = new JSONObject();
        request.put("request_apis", requestApis);
        request.put("credentials", credentials);
        request.put("client_name", clientName);
        request.put("auth_type", authType);
        return request;
    }
}
