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
    static final UpstreamImplementation state;
    private static LogSink logSink;

    static {
        state = new UpstreamImplementation();
        logSink = null;
    }

    public static void init(Context context) {
        if (logSink == null) {
            logSink = new PreferenceStore(context);
        }
        UpstreamImplementation state = UpstreamApi.state;
        LogSink sink = logSink;
        if (sink != null && (state.context == null || context == null)) {
            state.store = sink;
            if (state.context == null) {
                state.context = context;
            }
            if (state.context != null) {
                state.executor.submit(state.new StartTask(state));
                state.executor.submit(new StorageSetupTask(state, sink, context));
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
        state.executor.submit(new OptInTask(state, state.optIn));
    }

    public static void updateAppInfo(ApiResults appData) {
        UpstreamImplementation state = UpstreamApi.state;
        ApiResults current = state.appInfo;
        // Only the values that are set overwrite the stored ones
        if (appData.name != null) {
            current.name = appData.name;
        }
        if (appData.version != null) {
            current.version = appData.version;
        }
        if (appData.build != null) {
            current.build = appData.build;
        }
        if (appData.language != null) {
            current.language = appData.language;
        }
        if (appData.channel != null) {
            current.channel = appData.channel;
        }
        state.executor.submit(new AppInfoTask(state, state.context, state.appInfo));
    }

    public static void setUserInfo(AccountInfo accountData) {
        UpstreamImplementation state = UpstreamApi.state;
        AccountInfo current = state.accountInfo;
        if (accountData == null) {
            current.accountId = null;
        } else if (accountData.accountId != null) {
            current.accountId = accountData.accountId;
        }
        state.executor.submit(new AccountInfoTask(state, state.accountInfo));
    }

    public static void setAppData(UserAgentData appData) {
        UpstreamImplementation state = UpstreamApi.state;
        JSONObject json = appData != null ? appData.json : null;
        state.executor.submit(new UpstreamImplementation.AppDataTask(state, json));
    }

    public static void flush() {
        UpstreamImplementation state = UpstreamApi.state;
        state.executor.submit(new UpstreamImplementation.FlushTask(state));
    }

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
        JSONObject message = buildEnvelope("launch", null, true);
        UpstreamApi.state.enqueue(message);
    }

    public static void sendMarketing(MarketingData marketingData) {
        JSONObject message = buildEnvelope("marketing", null, true);
        try {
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
