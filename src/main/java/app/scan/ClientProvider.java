/*
 * Builds the URL for the "obus" service and keeps one process-wide ScanExecutor. The URL comes
 * from the builder's setting and params for a given key. getState hands out a fresh
 * ActivationCodeValidator on each call.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

final public class ClientProvider implements StateProvider {
  static public interface Metadata {
    public String getKey();
    public JSONObject toJson();
  }
  /**
   * Only the first call creates the executor, and later calls are ignored even if their arguments
   * differ. Only the application context is passed on.
   */
  public static synchronized void initialize(Context context, ScanRequestBuilder builder, RetryTimeouts timeouts) {
    if (service == null) {
      service = new ScanExecutor(context.getApplicationContext(), builder, timeouts);
    }
  }
  public static ScanExecutor service;
  /**
   * Returns null when the base URL is null or empty, or when the built string is not a valid URL.
   * A swallowed network exception leaves the base URL null, so that case also gives null. For the
   * sample key, "/meta" is added after the base URL and before the params.
   */
  static URL buildObusUrl(final ScanRequestBuilder config, final String key) throws UltralightAuthenticationException {
    final Map<String, String> params;
    String baseUrl = null;
    try {
      baseUrl = config.getSetting("obus", key);
    } catch (final UltralightAuthNetworkException e) {

    }
    params = config.getParams("obus", key);
    if (!TextUtils.isEmpty(baseUrl)) {
      final StringBuilder urlb = new StringBuilder();
      urlb.append(baseUrl);
      if (key.equalsIgnoreCase("android_ultralight_sample"))
        urlb.append("/meta");
      ScanRequestBuilder.appendParams(urlb, params, true);
      if (UltralightSettings.getInstance().getBoolean("ULSETT_a4")) {
        final boolean QUICK_SCAN_TEST = false;
        ScanRequestBuilder.appendTestCall(urlb, QUICK_SCAN_TEST);
      }
      try {
        return new URL(urlb.toString());
      } catch (final MalformedURLException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  final public StatusChecker getState() {
    return new ActivationCodeValidator();
  }
}
