/*
 * Wraps one API name and writes it into the token request's API object, with an empty object as
 * its value.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API a login asks the token service for, by name; every version of it is asked for.
 */
public final class RequestHeader {
    final String api;

    public RequestHeader(String api) {
        this.api = api;
    }

    void addTo(JSONObject requestApis) throws JSONException {
        // Putting the same name twice replaces the earlier entry, so each API appears once.
        requestApis.put(api, new JSONObject());
    }
}
