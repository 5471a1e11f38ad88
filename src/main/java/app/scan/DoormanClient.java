/*
 * Sends a JSON list of requested APIs and their versions to a single doorman URL, and returns the
 * HTTP status together with the parsed JSON reply. When a session is present, the request carries
 * the session's getUrl() value as a Bearer token; with no session, postRequest writes simple
 * username and password_sha1 credentials into the body. fetchServices builds the request and loops
 * over postRequest. It retries once after a 401, waits out a 429 that has a Retry-After value, and
 * otherwise asks a retry policy. retryAfterSeconds is shared state: postRequest sets it and
 * waitForRetry consumes and resets it.
 */
package app.scan;

import android.text.TextUtils;


import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoormanClient {
  /**
   * The status code and, on 200, the parsed reply. equals, hashCode and toString cover both
   * fields.
   */
  public static final class ServiceResult {
    int httpResult;
    public JSONObject jsonObject;

    @Override
    public final boolean equals(Object obj) {
      if (this != obj) {
        if (obj instanceof ServiceResult) {
          ServiceResult other = (ServiceResult) obj;
          // Intrinsics.areEqual treats two null objects as equal and otherwise calls
          // JSONObject.equals.
          if (this.httpResult == other.httpResult && Intrinsics.areEqual(this.jsonObject, other.jsonObject)) {
            return true;
          }
        }
        return false;
      }

      return true;
    }

    @Override
    public final int hashCode() {
      // For example, code 200 with no JSON object gives 31 * 200 + 0 = 6200.
      int result = 31 * this.httpResult;
      JSONObject object = this.jsonObject;
      int objectHash;
      if (object != null) {
        objectHash = object.hashCode();
      } else {
        objectHash = 0;
      }

      return result + objectHash;
    }

    @Override
    public final String toString() {
      StringBuilder builder = new StringBuilder("ServiceInformationResult(httpResult=");
      builder.append(this.httpResult);
      builder.append(", jsonObject=");
      builder.append(this.jsonObject);
      return builder.append(")").toString();
    }

    /**
     * jsonObject starts as null; only postRequest fills it, and only on a 200 reply.
     */
    public ServiceResult(int httpResult) {
      this(httpResult, (byte) 0);
    }

    private ServiceResult(int httpResult, byte marker) {
      this.httpResult = httpResult;
      this.jsonObject = null;
    }
  }

  private int retryAfterSeconds;
  private final String doormanUrl;
  private final String username;
  private final String passwordSha1;
  private final UltralightClient session;
  private final String userAgent;

  /**
   * session is not null-checked. A null session makes postRequest send the simple credentials, and
   * fetchServices then skips the token check. simplePassword is stored and sent as password_sha1
   * unchanged; nothing here hashes it.
   */
  public DoormanClient(
      String doormanUrl,
      UltralightClient session,
      HttpConnections connectionFactory,
      String userAgent,
      StateProvider retryFactory,
      String simpleUsername,
      String simplePassword) {
    super();
    Intrinsics.checkNotNullParameter(doormanUrl, "doormanUrl");
    Intrinsics.checkNotNullParameter(connectionFactory, "connectionFactory");
    Intrinsics.checkNotNullParameter(userAgent, "userAgent");
    Intrinsics.checkNotNullParameter(retryFactory, "retryFactory");
    Intrinsics.checkNotNullParameter(simpleUsername, "simpleUsername");
    Intrinsics.checkNotNullParameter(simplePassword, "simplePassword");
    this.doormanUrl = doormanUrl;
    this.session = session;
    this.userAgent = userAgent;
    username = simpleUsername;
    passwordSha1 = simplePassword;
  }

  public final ServiceResult fetchServices(HashMap<String, Integer> services) {
    /*
     * jsonRequest structure looks like this:
     * {
     * "request_apis": {
     * "<api name>": {
     * "version": <version>
     * }
     * }
     * }
     */

    Intrinsics.checkNotNullParameter(services, "services");
    JSONObject jsonRequest = new JSONObject();
    try {
      JSONObject requestApis = new JSONObject();
      Set<Map.Entry<String, Integer>> itemSet = services.entrySet();
      for (Map.Entry<String, Integer> entry : itemSet) {
        String key = entry.getKey();
        // A null version value throws NullPointerException when it is unboxed.
        int version = entry.getValue().intValue();
        JSONObject versionObject = new JSONObject();
        // put returns the same object, so each API maps to its version object. For example, {"av":
        // 3} becomes {"request_apis": {"av": {"version": 3}}}.
        requestApis.put(key, versionObject.put("version", version));
      }

      jsonRequest.put("request_apis", requestApis);
    } catch (JSONException e) {
      // Rethrows the JSONException unchecked, so this method needs no throws clause.
      throw sneakyThrow(e);
    }

    // Starts at 200, so with no session the request is sent straight away.
    ServiceResult response = new ServiceResult(200);
    UltralightClient callbacks = session;
    if (callbacks != null) {
      String token = callbacks.getUrl();
      // Refresh the session first when no token is available yet
      if (token == null || StringsKt.isBlank(token)) {
        response = new ServiceResult(session.getState());
      }
    }

    if (response.httpResult == 200) {
      StatusChecker retryPolicy = new ActivationCodeValidator();
      // A non-200 reply repeats the loop. waitForRetry runs first, and when it sleeps on a 429 it
      // returns true, so mayRetry is not consulted. For example, 429 with Retry-After 5 sleeps
      // 5000 ms and retries. Any other code relies on retryPolicy.mayRetry() alone.
      do {
        try {
          response = this.postRequest(jsonRequest);
          // With no session, a 401 is not retried here. The loop condition then decides.
          if (response.httpResult == 401 && session != null) {
            if (session.getState() != 200) {
              return response;
            }
            response = this.postRequest(jsonRequest);
          }
        } catch (IOException ex) {
          return new ServiceResult(400);
        }
      } while (response.httpResult != 200
          && (this.waitForRetry(response.httpResult) || retryPolicy.mayRetry()));
    }

    return response;
  }

  private final ServiceResult postRequest(JSONObject jsonRequest) throws MalformedURLException {
    URL url = new URL(this.doormanUrl);
    int code = 200;
    ServiceResult result = new ServiceResult(code);
    HttpURLConnection connection = null;
    OutputStreamWriter writer = null;

    try {
        connection = HttpConnections.open(url, this.userAgent);

      if (this.session != null) {
        connection.setRequestProperty("Authorization", "Bearer " + this.session.getUrl());
      } else {
        // Writes into the caller's request object. fetchServices reuses that object on every
        // retry, so these keys are simply overwritten with the same values.
        jsonRequest.put("auth_type", "simple");
        JSONObject credentials = new JSONObject();
        credentials.put("username", this.username);
        credentials.put("password_sha1", this.passwordSha1);
        jsonRequest.put("credentials", credentials);
      }

      connection.setRequestProperty("Content-Type", "application/json");
      Intrinsics.checkNotNullExpressionValue(connection, "connection");
      connection.setRequestMethod("POST");
      // Android's connection allows the body without it; other platforms require it.
      connection.setDoOutput(true);
      writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
      writer.write(jsonRequest.toString());
      writer.flush();
      // A new result object is created, so a previous result's JSON cannot carry over.
      result = new ServiceResult(connection.getResponseCode());
      if (result.httpResult == 200) {
        String responseText = StreamReader.readStream(connection.getInputStream());
        JSONObject responseObject = new JSONObject(responseText);
        // A 200 reply that is not valid JSON throws. The catch then re-reads the status and
        // returns 200 with a null jsonObject.
        result.jsonObject = responseObject;
      } else if (result.httpResult == 429) {
        String retryAfter = connection.getHeaderField("Retry-After");
        if (!TextUtils.isEmpty(retryAfter)) {
          // A Retry-After that is not a plain integer throws NumberFormatException. The catch then
          // returns 429 again, and retryAfterSeconds is left unchanged.
          retryAfterSeconds = Integer.valueOf(retryAfter);
        }
      } else if (result.httpResult >= 400) {
        StreamReader.readStream(connection.getErrorStream());
      }
    } catch (Exception ex) {
      // The status falls back to 400 unless the connection can still report the real code.
      code = 400;
      result = new ServiceResult(code);

      try {
        if (connection != null) {
            result = new ServiceResult(connection.getResponseCode());
        }
      } catch (Exception ex2) {
      }
    } finally {
      if (connection != null) {
          connection.disconnect();
      }

      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ex3) {
        }
      }
    }

    return result;
  }

  /**
   * Returns true only after sleeping, which lets fetchServices retry without spending a policy
   * attempt.
   */
  private final boolean waitForRetry(int httpResult) {
    final boolean waited;
    if (httpResult == 429 && this.retryAfterSeconds > 0) {
      try {
        Thread.sleep((long) (retryAfterSeconds * 1000));
      } catch (InterruptedException e) {
        // An interrupt ends the sleep early, and the method still reports that it waited.
        e.printStackTrace();
      }

      waited = true;
    } else {
      waited = false;
    }

    // Reset on every call, so a Retry-After value is used for one wait only.
    this.retryAfterSeconds = 0;
    return waited;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics are erased, so this cast does nothing at run time and the original checked
    // exception is thrown. The return type lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
