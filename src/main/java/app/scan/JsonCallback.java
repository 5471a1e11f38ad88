/*
 * Receives the settings "data" object as JSON text; may throw JSONException.
 */
package app.scan;

import org.json.JSONException;

public interface JsonCallback {
    void accept(String protocol) throws JSONException;
}
