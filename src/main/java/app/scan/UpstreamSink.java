/*
 * Receives collected JSON: submit for a whole record, addSection for one named section.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

interface UpstreamSink {

    void submit(JSONObject data) throws JSONException;
    void addSection(String section, JSONObject data) throws JSONException;
}
