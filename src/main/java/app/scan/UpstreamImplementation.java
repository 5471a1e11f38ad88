/*
 * Keeps SDK state and funnels work onto one single-thread executor, so calls into the
 * UpstreamQueue client run in submission order, off the caller's thread. Initializer creates the
 * network monitor and the client and registers a connectivity listener. The sendTo and enqueue
 * tasks dereference client without a null check, so Initializer must run before them. Property
 * state lives in one JSONObject, and each change pushes a fresh copy to the client.
 */
package app.scan;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamImplementation implements UpstreamSink {
  final static String version = "0.0.0-SNAPSHOT";


  final class Initializer implements Callable<Object> {
    final UpstreamImplementation owner;

    public Initializer(UpstreamImplementation owner) {
      this.owner = owner;
    }

    @Override
    public final Object call() {
      owner.networkMonitor = new UpstreamBroadcastReceiver(context);
      // The client is built with the monitor just created, and the listener is added only after
      // both exist.
      owner.client = new UpstreamQueue(logger, version, owner.networkMonitor);

      networkMonitor.listeners.add(new onConnectivityChanged(owner));

      return null;
    }
  }

  Context context = null;
  UpstreamQueue client = null;
  LogSink logger = null;
  final ApiResults settings = new ApiResults();
  final AccountInfo screenTracker = new AccountInfo();
  UpstreamBroadcastReceiver networkMonitor = null;
  boolean optIn = false;

  /**
   * Property state that submit and addSection compare against, and that is copied to the client
   * whenever it changes.
   */
  private final JSONObject properties = new JSONObject();
  final ExecutorService executor = Executors.newSingleThreadExecutor();

  public UpstreamImplementation() {

  }

  public final boolean sendTo(final String url, final HashMap<String, String> headers, HashMap<String, String> urlParams) {
    if (url == null) {
      return false;
    }

    // Builds url + "/tenant/" + settings.secondary + a fixed analytics path. Query params follow
    // as ?k1=v1&k2=v2 in HashMap iteration order, with values inserted as given.
    String endpoint = String.format(Locale.US, "%s/tenant/%s/topic/analytics/contentformat/base-v2-client", url, settings.secondary);
    if (urlParams != null && !urlParams.isEmpty()) {
      String separator = "?";
      for (Map.Entry<String, String> param : urlParams.entrySet()) {
        endpoint = String.format(Locale.US, "%s%s%s=%s", endpoint, separator, param.getKey(), param.getValue());
        separator = "&";
      }
    }

    final URL completeUrl;
    try {
      // A malformed endpoint is logged, and false is returned without touching the client.
      completeUrl = new URL(endpoint);
    } catch (MalformedURLException e) {
      UpstreamLog.logError("Upstream.UpstreamImplementation", e.toString());
      UpstreamLog.logError("Upstream.UpstreamImplementation", Log.getStackTraceString(e));
      return false;
    }

    // Headers and endpoint are applied on the executor, after any tasks submitted earlier.
    executor.submit(new Callable<Object>() {
      @Override
      public final Object call() {
        client.setHeaders(headers);
        client.setEndpoint(completeUrl, null);
        return null;
      }
    });

    return true;
  }

  @Override
  public final void submit(JSONObject properties) throws JSONException {
    if (JsonUtils.JsonMerge.merge(properties, this.properties, true)) {
      // Reads the field once, so the null check and the call use the same reference; before
      // Initializer runs, the change is kept but not pushed.
      UpstreamQueue temp = client;
      if (temp != null) {
        temp.updateConsent(new JSONObject(this.properties.toString()));
      }
    }
  }

  @Override
  public final void addSection(String section, JSONObject properties) throws JSONException {
    // An existing section is replaced only when isEqual reports a difference, and a missing
    // section is added only for non-null properties.
    if (this.properties.has(section) ? !JsonUtils.JsonMerge.isEqual(properties, this.properties.get(section)) : properties != null) {
      this.properties.put(section, properties);
      UpstreamQueue temp = client;
      if (temp != null) {
        temp.updateConsent(new JSONObject(this.properties.toString()));
      }
    }
  }

  public final void enqueue(JSONObject obj) {
    try {
      // Copying through the string form detaches the queued event from later changes the caller
      // makes to obj; a null obj throws here.
      final JSONObject copy = new JSONObject(obj.toString());

      executor.submit(new Callable<Object>() {
        @Override
        public final Object call() {
          client.enqueue(copy);
          return null;
        }
      });
    } catch (JSONException ex) {
      UpstreamLog.logError("Upstream.UpstreamImplementation", ex.toString());
      UpstreamLog.logError("Upstream.UpstreamImplementation", Log.getStackTraceString(ex));
    }
  }

  class onConnectivityChanged extends UpstreamBroadcastReceiver.ConnectivityListener {
    private final UpstreamImplementation owner;

    onConnectivityChanged(UpstreamImplementation owner) {
      this.owner = owner;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected, final String networkType, final String mobileNetworkType) {
      try {
        final JSONObject envelope = new JSONObject();
        JSONObject network = new JSONObject();

        // Produces {"network": {"carrier": ..., "connection": ...}}; org.json leaves out a key
        // whose value is null.
        network.put("carrier", mobileNetworkType);
        network.put("connection", networkType);
        envelope.put("network", network);

        // The merge runs on the executor, so it is ordered with the other client work.
        executor.submit(new Callable<Object>() {
          @Override
          public final Object call() throws JSONException {
            owner.submit(envelope);
            return null;
          }
        });

      } catch (JSONException ex) {
        UpstreamLog.logError("Upstream.UpstreamImplementation", ex.toString());
        UpstreamLog.logError("Upstream.UpstreamImplementation", Log.getStackTraceString(ex));
      }
    }
  }
}
