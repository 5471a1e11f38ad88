/*
 * Static entry points over one shared UpstreamImplementation held in a static field. init attaches
 * a PreferenceStore log sink and the context, then queues initialisation and device-info
 * collection on the state's executor. The setters change fields on the shared state first and then
 * submit a task carrying the new values, so the actual work runs later in submission order. The
 * send methods build a JSON envelope with a type, an optional error and an optional force_send
 * consent flag, then hand it to the state's enqueue. JSON errors are only logged.
 */
package app.scan;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpstreamApi {
    /**
     * Created once in the static initializer. Every public method reads and changes this one
     * instance.
     */
    static final UpstreamImplementation state;
    private static LogSink logSink;

    static {
        state = new UpstreamImplementation();
        logSink = null;
    }

    public static void init(Context context) {
        // The sink is created on the first call only, and later calls reuse it.
        if (logSink == null) {
            logSink = new PreferenceStore(context);
        }
        UpstreamImplementation state = UpstreamApi.state;
        LogSink sink = logSink;
        // The body runs only while no context is stored yet, or when the argument is null. A
        // second init with a context is therefore ignored. init(null) after setup replaces the
        // logger and, because a context is already stored, submits both setup tasks again.
        if (sink != null && (state.context == null || context == null)) {
            state.logger = sink;
            if (state.context == null) {
                state.context = context;
            }
            if (state.context != null) {
                // Initializer is an inner class of the state, so it is built with state.new. It is
                // submitted before the device-info task.
                state.executor.submit(state.new Initializer(state));
                state.executor.submit(new CollectDeviceInfoCallable(state, sink, context));
            }
        }
    }

    public static void dispatchCustom(String eventType,
                                      HashMap<String, String> eventBase,
                                      HashMap<String, String> eventData) {
        UpstreamApi.state.sendTo(eventType, eventBase, eventData);
    }

    public static void setOptIn(boolean optInEnabled) {
        UpstreamImplementation state = UpstreamApi.state;
        state.optIn = optInEnabled;
        // The flag changes at once on the caller's thread, while consent collection runs later on
        // the executor with that value.
        state.executor.submit(new CollectConsentCallable(state, state.optIn));
    }

    public static void updateAppInfo(ApiResults appData) {
        UpstreamImplementation state = UpstreamApi.state;
        // The fields are merged into the shared settings object in place. The submitted task gets
        // that same object, not a copy.
        ApiResults current = state.settings;
        // Only the values that are set overwrite the stored ones
        if (appData.primary != null) {
            current.primary = appData.primary;
        }
        if (appData.secondary != null) {
            current.secondary = appData.secondary;
        }
        if (appData.tertiary != null) {
            current.tertiary = appData.tertiary;
        }
        if (appData.quaternary != null) {
            current.quaternary = appData.quaternary;
        }
        if (appData.quinary != null) {
            current.quinary = appData.quinary;
        }
        state.executor.submit(new CollectApplicationInfoCallable(state, state.context, state.settings));
    }

    public static void setUserInfo(AccountInfo accountData) {
        UpstreamImplementation state = UpstreamApi.state;
        AccountInfo current = state.screenTracker;
        // A null argument clears the stored id. A non-null argument whose id is null leaves the
        // stored id as it was.
        if (accountData == null) {
            current.analyticsId = null;
        } else if (accountData.analyticsId != null) {
            current.analyticsId = accountData.analyticsId;
        }
        state.executor.submit(new CollectOsAccountInfoCallable(state, state.screenTracker));
    }

    public static void setAppData(UserAgentData appData) {
        UpstreamImplementation state = UpstreamApi.state;
        // A null argument still submits a task, with a null JSON object.
        JSONObject json = appData != null ? appData.json : null;
        state.executor.submit(new ContextDataTask(state, json));
    }

    public static void flush() {
        UpstreamImplementation state = UpstreamApi.state;
        state.executor.submit(new MaybePostTask(state));
    }

    /**
     * Example: ("launch", null, true) gives {"type":"launch","consent":{"force_send":true}}. If a
     * put fails, the exception is logged and the partly built object is still returned.
     */
    static JSONObject buildEnvelope(
            String kind,
            ErrorData errorData,
            boolean forceSend) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", kind);
            if (errorData != null) {
                message.put("error", errorData.data);
            }
            if (forceSend) {
                JSONObject consent = new JSONObject();
                consent.put("force_send", true);
                message.put("consent", consent);
            }
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamApi", ex.toString());
            UpstreamLog.logError("Upstream.UpstreamApi", Log.getStackTraceString(ex));
        }
        return message;
    }

    /**
     * Adds {"status":{"type":state.toString()}} to the message in place. A JSON failure is logged
     * and leaves the message without status.
     */
    static void addStatus(JSONObject message, DataPipeline.SignInState state) {
        try {
            JSONObject status = new JSONObject();
            status.put("type", state.toString());
            message.put("status", status);
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamApi", ex.toString());
            UpstreamLog.logError("Upstream.UpstreamApi", Log.getStackTraceString(ex));
        }
    }

    public static void sendLaunch() {
        // Launch and marketing messages always carry force_send, so they are queued even without
        // product-improvement consent.
        JSONObject message = buildEnvelope("launch", null, true);
        UpstreamApi.state.enqueue(message);
    }

    public static void sendMarketing(MarketingData marketingData) {
        JSONObject message = buildEnvelope("marketing", null, true);
        try {
            // marketingData must be non-null. If the put fails, the envelope is still enqueued
            // without the marketing data.
            message.put("marketing", marketingData.json);
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamApi", ex.toString());
            UpstreamLog.logError("Upstream.UpstreamApi", Log.getStackTraceString(ex));
        }
        UpstreamApi.state.enqueue(message);
    }

    public static void sendUserInteraction(
            String type,
            String viewName,
            String elementName,
            JSONObject extraData,
            boolean forceSend) {
        JSONObject message = buildEnvelope("user_interaction", null, forceSend);
        JSONObject interaction = new JSONObject();
        try {
            if (extraData != null) {
                interaction.put("context", extraData);
            }
            interaction.put("type", type);
            interaction.put("view_id", viewName);
            interaction.put("element_id", elementName);
            message.put("user_interaction", interaction);
            // The enqueue call is inside the try, so a failed put drops the whole interaction
            // instead of sending a partial one.
            UpstreamApi.state.enqueue(message);
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamApi", ex.toString());
            UpstreamLog.logError("Upstream.UpstreamApi", Log.getStackTraceString(ex));
        }
    }

    public static void sendMetrics(
            List<MarketingData.Counter> counters,
            List<MarketingData.Gauge> gauges) {
        JSONObject message = buildEnvelope("metric", null, true);
        JSONObject metricData = new JSONObject();
        JSONArray counterArray = new JSONArray();
        // Both lists must be non-null. Empty lists produce empty "counter" and "gauge" arrays, and
        // each item's toJson is added in list order.
        Iterator<MarketingData.Counter> counterIter = counters.iterator();
        while (counterIter.hasNext()) {
            counterArray.put(((MarketingData.Counter)counterIter.next()).toJson());
        }
        JSONArray gaugeArray = new JSONArray();
        Iterator<MarketingData.Gauge> gaugeIter = gauges.iterator();
        while (gaugeIter.hasNext()) {
            gaugeArray.put(((MarketingData.Gauge)gaugeIter.next()).toJson());
        }
        try {
            metricData.put("counter", counterArray);
            metricData.put("gauge", gaugeArray);
            message.put("metric", metricData);
            UpstreamApi.state.enqueue(message);
        } catch (JSONException ex) {
            UpstreamLog.logError("Upstream.UpstreamApi", ex.toString());
            UpstreamLog.logError("Upstream.UpstreamApi", Log.getStackTraceString(ex));
        }
    }
}
