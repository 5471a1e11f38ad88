/*
 * Exposes a static telemetry API that forwards every call to UpstreamApi. Setup and configuration
 * methods are synchronized on the class so they do not interleave. The track methods are not
 * synchronized: most build an envelope with UpstreamApi.buildEnvelope, optionally add fields, and
 * pass it to UpstreamApi.state.enqueue, while the rest delegate to sendUserInteraction,
 * sendMarketing or sendMetrics.
 */
package app.scan;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class DataPipeline {

  /**
   * Supported signin telemetry states
   */
  public enum SignInState {
    STARTED,
    COMPLETED,
    CANCELLED,
    FAILED;

    @Override
    public final String toString() {
      // Serialized in lowercase, so STARTED becomes "started"; Locale.US keeps the result
      // independent of the device locale.
      return super.toString().toLowerCase(Locale.US);
    }
  }

  static {
    // Creating an instance forces UpstreamApi's class initialization before any static method here
    // runs.
    new UpstreamApi();
  }

  public static synchronized void init(Context context) {
    initCore(context);
  }

  private static synchronized void initCore(Context context) {
    UpstreamApi.init(context);
  }

  public static synchronized void configure(String url, HashMap<String, String> headers, HashMap<String, String> queryParams) {
    UpstreamApi.dispatchCustom(url, headers, queryParams);
  }

  public static synchronized void setEnabled(boolean enabled) {
    UpstreamApi.setOptIn(enabled);
  }

  public static synchronized void setSettings(ApiResults settings) {
    UpstreamApi.updateAppInfo(settings);
  }

  public static synchronized void setTrackingConfig(AccountInfo screenTracker) {

    UpstreamApi.setUserInfo(screenTracker);
  }

  public static synchronized void setViewListener(UserAgentData viewHandler) {

    UpstreamApi.setAppData(viewHandler);
  }

  public static synchronized void flush() {
    UpstreamApi.flush();
  }

  public static void stop() {

    UpstreamApi.sendLaunch();
  }

  public static void trackLaunch() {
    // Launch and sign-in envelopes pass true as the third argument and crashes pass false, while
    // trackApplicationAction passes the caller's isImmediate there.
    JSONObject envelope = UpstreamApi.buildEnvelope("launch", null, true);
    UpstreamApi.state.enqueue(envelope);
  }

  public static void trackCrash(ErrorData error) {
    JSONObject envelope = UpstreamApi.buildEnvelope("crash", error, false);
    UpstreamApi.state.enqueue(envelope);
  }

  public static void setMarketingData(MarketingData data) {
    UpstreamApi.sendMarketing(data);
  }

  public static void trackScreenView(String view) {
    // Same call as trackView: both send a "view" interaction with no name or context and
    // isImmediate false.
    UpstreamApi.sendUserInteraction("view", view, null, null, false);
  }

  public static void trackView(String view) {
    UpstreamApi.sendUserInteraction("view", view, null, null, false);
  }

  public static void trackViewWithContext(String view, JSONObject context) {
    UpstreamApi.sendUserInteraction("view", view, null, context, false);
  }

  public static void trackClick(String targetId, String name, JSONObject context) {

    UpstreamApi.sendUserInteraction("click", targetId, name, context, false);
  }

  public static void trackClickImmediate(String targetId, String name, JSONObject context, boolean isImmediate) {
    UpstreamApi.sendUserInteraction("click", targetId, name, context, isImmediate);
  }

  public static void trackApplicationAction(String targetId, JSONObject context, ErrorData error, boolean isImmediate) {
    try {
      // The envelope carries the caller's error and isImmediate flag, and the action details go
      // under "application_action" as {"action_id": targetId, "context": context}, with context
      // omitted when null.
      JSONObject envelope = UpstreamApi.buildEnvelope("application_action", error, isImmediate);


      JSONObject json = new JSONObject();
      json.put("action_id", targetId);
      if (context != null) {
        json.put("context", context);
      }
      envelope.put("application_action", json);
      UpstreamApi.state.enqueue(envelope);
    } catch (JSONException e) {
      UpstreamLog.logError("Upstream.UpstreamApi", e.toString());
      UpstreamLog.logError("Upstream.UpstreamApi", Log.getStackTraceString(e));
    }
  }

  public static void setExperiments(List<MarketingData.Counter> counters, List<MarketingData.Gauge> gaughes) {
    UpstreamApi.sendMetrics(counters, gaughes);
  }

  public static void trackSignIn(SignInState state) {
    JSONObject envelope = UpstreamApi.buildEnvelope("signin", null, true);
    UpstreamApi.addStatus(envelope, state);
    UpstreamApi.state.enqueue(envelope);
  }

}
