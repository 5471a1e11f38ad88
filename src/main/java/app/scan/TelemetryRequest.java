/*
 * Adapts a prebuilt telemetry JSON object to ClientProvider.Metadata, returning that same object
 * and a fixed key.
 */
package app.scan;

import org.json.JSONObject;

final class TelemetryRequest implements ClientProvider.Metadata {
    private JSONObject json;

    TelemetryRequest(JSONObject json) {
        this.json = json;
    }

    @Override
    public final JSONObject toJson() {
        return this.json;
    }

    @Override
    public final String getKey() {
        return "telemetry_ultralight_android";
    }
}
