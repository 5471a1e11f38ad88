/*
 * Looks up a reputation verdict for a Wi-Fi profile's SSID from the "karma" service. The verdict
 * is written into the profile and, when it carries a positive TTL, stored in the shared
 * ResultCache. scan is synchronized, and a volatile one-way cancel flag is checked before each
 * lookup.
 */
package app.scan;

import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

final public class VerdictProvider implements UltralightSettings.SettingListener {
  /**
   * An empty SSID sets networkId to -2 and returns a default ERROR result without a request.
   * includeSSID selects the class "cert"; otherwise "bin" is used.
   */
  final public synchronized Result scan(final WifiProfile profile, final boolean includeSSID) {
    if (TextUtils.isEmpty(profile.ssid)) {
      profile.networkId = -2;
      return new Result();
    } else {
      final String cls = includeSSID ? "cert" : "bin"; 

      // Once cancel has been called, every later scan returns CANCELLED, because nothing resets
      // the flag.
      if (isCancelled()) {
        final Result result = new Result();
        result.status = Result.Outcome.CANCELLED;
        return result;
      }

      final String service_url;
      final String apikey;
      try {
        service_url = config.getSetting("karma", "default");
        apikey = (String) config.getHeaders("karma", "default").get("x-apikey");
      } catch (UltralightAuthenticationException e) {
        e.printStackTrace();
        final Result result = new Result();
        result.status = Result.Outcome.ERROR;
        return result;
      } catch (UltralightAuthNetworkException e) {
        e.printStackTrace();
        final Result result = new Result();
        result.status = Result.Outcome.ERROR;
        return result;
      }
      final Result result = ReputationClient.queryVerdict(service_url, apikey, cls, profile.ssid);
      // A result that is not OK is returned as is, and the profile is left unchanged.
      if (result.status != Result.Outcome.OK)
        return result;
      profile.networkId = result.code;
      profile.bssid = result.value;
      profile.keyType = null;
      final int expirationDelay = result.ttlSeconds;
      // The verdict is cached only when the TTL is positive and the code is not -1. For example, a
      // TTL of 300 gives expires = now + 300,000 ms, and the entry is stored with status 3.
      if (expirationDelay > 0 && result.code != -1) {
        final String ssid = profile.ssid;
        cache.open();
        final ResultCache cache = VerdictProvider.cache;
        final long expires = System.currentTimeMillis() + ((long) result.ttlSeconds) * 1000;
        final int certScore = result.code;
        final String keyType = result.value;
        final int status = 3;
        cache.storeEntry(new ScanResult(ssid, expires, certScore, keyType, status, null));
      } else {
        final Object[] logArgs = {expirationDelay, result.code};
      }
      return result;
    }
  }
  public static VerdictProvider instance;
  /**
   * A fresh Result reports ERROR with timestamp and code -1, a null value and a TTL of 0. scan
   * returns these defaults for early exits.
   */
  public static final class Result {
    public static enum Outcome {
      OK, ERROR, ERROR_TIMEOUT, CANCELLED, EXPIRED, AUTHENTICATION_TIMEOUT, ERROR_NO_NETWORK, INITIALIZATION_FAILED;
    }
    public VerdictProvider.Result.Outcome status;
    public long timestamp;
    public int code;
    public String value;
    public int ttlSeconds;

    private Result(final VerdictProvider.Result.Outcome status) {
      this.status = status;
      this.timestamp = -1;
      this.code = -1;
      this.value = null;
      this.ttlSeconds = 0;
    }

    public Result() {
      this(Outcome.ERROR);
    }
  }
  protected VerdictProvider() {
  }

  private volatile boolean canceled = false;

  private boolean isCancelled() {
    return canceled;
  }
  public final void cancel() {
    canceled = true;
  }
  /**
   * Registers this instance as a listener on five settings keys. It also sets the static cache,
   * which each new instance reassigns for all instances.
   */
  public VerdictProvider(final ScanRequestBuilder config) {
    this.config = config;

    final UltralightSettings store = UltralightSettings.getInstance();
    store.addListener("ULSETT_z37", this);
    store.addListener("ULSETT_z13", this);
    store.addListener("ULSETT_z14", this);
    store.addListener("ULSETT_z36", this);
    store.addListener("ULSETT_z27", this);
    cache = ResultCache.getInstance(ScanService.appContext);
  }

  @Override
  public final void onSettingChanged(final String key, final Object value) {
  }

  public ScanRequestBuilder config;
  static ResultCache cache;
}
