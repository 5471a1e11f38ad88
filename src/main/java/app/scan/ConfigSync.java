/*
 * Keeps settings and a push id in step with a cloud endpoint, using the session's getUrl() value
 * as the Bearer token. syncSettings loops over fetchSettings, a GET of the merged settings that
 * can be conditional on a cached ETag. syncNode loops over postNode, a POST with a PATCH override
 * that registers the push id. Both run the same sequence: check the token, send the request, and
 * after a 401 send it once more if session.getState() returns 200, until a retry policy stops. The
 * cache holds the ETag, the last accepted push id and the session key that the constructor checks
 * first.
 */
package app.scan;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public final class ConfigSync {

  private final SecureStorage<Key> cache;
  private final String url;
  private final UltralightClient session;
  private final String userAgent;

  public ConfigSync(
      String cloudUrl,
      UltralightClient session,
      SecureStorage<Key> cache,
      String userAgent) {
    this.url = cloudUrl;
    this.session = session;
    this.cache = cache;
    this.userAgent = userAgent;

    // An empty stored id means no earlier session key was saved, so nothing is cleared.
    String uuid = cache.getString(Key.CLIENT_UUID);
    final String sessionKey = this.session.getSessionKey();
    // Another client invalidates the cached ETag and push id
    if (!TextUtils.isEmpty(uuid) && !uuid.equals(sessionKey)) {
      cache.putValue(Key.ETAG, null, String.class);
      cache.putValue(Key.PNS_ID, null, String.class);
    }
    // Stored on every construction, so the next instance compares against this session's key.
    cache.putString(Key.CLIENT_UUID, sessionKey);
  }

  /**
   * Returns an HTTP-style status code. sendHttp is passed to fetchSettings as force; when it is
   * true, the cached ETag is not sent and the server must return the full settings.
   */
  public final int syncSettings(JsonCallback callback, boolean sendHttp) {
    int code;
    // Without a token the request is not sent and getState() supplies the code; any value other
    // than 200 is returned as is.
    if (TextUtils.isEmpty(this.session.getUrl())) {
      code = this.session.getState();
    } else {
      code = 200;
    }
    if (code != 200) {
      return code;
    } else {
      StatusChecker policy = new ActivationCodeValidator();
      // The loop ends on 200 (new data applied) or 304 (ETag still current), or when
      // policy.mayRetry() returns false. For example, 500 followed by 304 returns 304 after two
      // requests.
      do {
        try {
          code = this.fetchSettings(callback, sendHttp);
          // A 401 gets one extra request, and only when getState() returns 200. The result of that
          // request then goes through the loop condition like any other.
          if (401 == code) {
            if (200 != this.session.getState()) {
              return code;
            }

            code = this.fetchSettings(callback, sendHttp);
          }
        } catch (IOException ioe) {
          return 400;
        }
      } while (code != 200 && code != 304 && policy.mayRetry());

      return code;
    }
  }

  /**
   * Calling equals on pns means a null pns throws NullPointerException. A pns equal to the stored
   * PNS_ID returns 304 without a request.
   */
  public final int syncNode(String pns) {
    if (pns.equals(this.cache.getString(Key.PNS_ID))) {
      return 304;
    } else {
      int code;
      if (TextUtils.isEmpty(this.session.getUrl())) {
        code = this.session.getState();
      } else {
        code = 200;
      }
      if (200 != code) {
        return code;
      } else {
        StatusChecker policy = new ActivationCodeValidator();
        // Only 204 ends the loop early, because it is the only code for which postNode stores the
        // id. Every other code, 200 included, retries while policy.mayRetry() allows.
        do {
          try {
            code = this.postNode(pns);
            if (401 == code) {
              if (200 != this.session.getState()) {
                return code;
              }

              code = this.postNode(pns);
            }
          } catch (IOException ioe) {
            return 400;
          }
        } while (code != 204 && policy.mayRetry());
        return code;
      }
    }
  }

  private int postNode(String pnsId) throws MalformedURLException {
    // Appends a "node" path segment to the cloud URL.
    String uri = Uri.parse(this.url).buildUpon().appendPath("node").build().toString();
    URL url = new URL(uri);
    // JSONObject.quote adds the quotes and escapes the id, so the body is valid JSON. For example,
    // abc gives {"pns_id": "abc"}.
    String formData = String.format("{\"pns_id\": %1s}", JSONObject.quote(pnsId));
    int code = 200;
    HttpURLConnection connection = null;
    OutputStreamWriter writer = null;

    try {
      connection = HttpConnections.open(url, this.userAgent);
      connection.setRequestProperty("Authorization", "Bearer " + this.session.getUrl());
      connection.setDoOutput(true);
      connection.setChunkedStreamingMode(0);
      String headerName = "Content-Type";
      String contentType = "application/json";
      connection.setRequestProperty(headerName, contentType);
      connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
      connection.setRequestMethod("POST");
      writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
      writer.write(formData);
      writer.flush();
      code = connection.getResponseCode();
      if (code == 204) {
        // The id is cached only after a 204. syncNode then skips the request for the same id and
        // keeps retrying for any other code.
        cache.putString(Key.PNS_ID, pnsId);
      }
    } catch (Exception e) {
      // Defaults to 400, then tries to read the real status code. When the connection was never
      // opened, that read throws and 400 stays.
      code = 400;

      try {
        code = connection.getResponseCode();
      } catch (Exception ignored) {
      }
    } finally {
      if (connection != null) {
        connection.disconnect();
      }

      // Errors on close are ignored, so the status code is still returned.
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ioe) {
        }
      }
    }

    return code;
  }

  private int fetchSettings(JsonCallback callback, boolean force)
      throws MalformedURLException {
    // Requests the settings path with view=merged.
    Uri.Builder builder =
        Uri.parse(this.url)
            .buildUpon()
            .appendPath("settings")
            .appendQueryParameter("view", "merged");
    URL url = new URL(builder.build().toString());
    int code = 200;
    HttpURLConnection connection = null;

    try {
      connection = HttpConnections.open(url, this.userAgent);
      connection.setRequestProperty("Authorization", "Bearer " + this.session.getUrl());
      String cachedEtag = this.cache.getString(Key.ETAG);
      // With a cached ETag and no force flag the server may answer 304 with no body. In that case
      // neither the callback nor the cache is touched.
      if (!force && !TextUtils.isEmpty(cachedEtag)) {
         connection.setRequestProperty("If-None-Match", cachedEtag);
      }

      code = connection.getResponseCode();
      if (code == 200) {
        InputStream inputStream = connection.getInputStream();
        String inputText = StreamReader.readStream(inputStream);
        // The callback gets only the "data" object, serialised as text. A reply without "data"
        // throws JSONException and lands in the catch below.
        callback.accept(new JSONObject(inputText).getJSONObject("data").toString());
        String etag = connection.getHeaderField("ETag");
        // The ETag is stored only after the callback has accepted the data. A failing callback
        // leaves the old ETag in place, so the next conditional request cannot get a 304 for data
        // that was never applied. A missing header stores null, and the next request then sends no
        // If-None-Match.
        cache.putString(Key.ETAG, etag);
      }
      else if (code >= 400) {
        // The error body is read and discarded; only the status code is returned.
        StreamReader.readStream(connection.getErrorStream());
      }
    } catch (Exception ex) {
      // The catch sets 400, then re-reads the status. A parse or callback failure after a 200
      // therefore still returns 200.
      code = 400;

      try {
        code = connection.getResponseCode();
      } catch (Exception ex1) {
      }
    } finally {
      if (connection != null) {
          connection.disconnect();
      }
    }
    return code;
  }

  /**
   * Names the values ConfigSync keeps in its SecureStorage. Each constant carries the int that
   * getKey returns, as CodeHolder requires.
   */
  static enum Key implements CodeHolder {
    PNS_ID(0),
    ETAG(1),
    CLIENT_UUID(2);

    private final int key;

    private Key(int key) {
      this.key = key;
    }

    @Override
    public final int getKey() {
      return this.key;
    }
  }
}
