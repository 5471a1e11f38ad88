/*
 * Runs push registration work in the background as a JobIntentService. onHandleWork drops the work
 * unless a tenant id is stored, the intent is present and tenant provisioning is finished. It then
 * dispatches on the action. "register" forces registration, while "check_register" registers only
 * when the token or the saved client id has changed. "unregister" posts the stored device token to
 * the registrar's unsubscribe path. A new registrar client is built for each call from a fixed URL
 * plus the tenant id. Results arrive in RegistrationCallback and UnregistrationCallback, which
 * update the saved push client id and attach or detach the background receiver.
 */
package com.telteno.ms.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import app.scan.ForwardingCallback;
import app.scan.ProtectionManager;
import app.scan.PushRegistrar;
import app.scan.RequestBuilder;
import app.scan.Callback2;
import app.scan.TaskType;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;

public class PushService extends JobIntentService {

  /**
   * All work for this service is queued under the single JOB_ID.
   */
  public static void enqueueRequest(final Context context, final Intent intent) {
    enqueueWork(context, PushService.class, JOB_ID, intent);
  }

  @Override
  public final void onHandleWork(Intent intent) {
    // Only the tenant id and the intent can stop the work here, because the two string literals
    // are non-empty.
    if (TextUtils.isEmpty("https://registrar.push.example")
        || TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.TENANT_ID))
        || TextUtils.isEmpty("safe")
        || intent == null
        ) {
      return;
    }
    // no push registration while tenant id provisioning is still needed
    if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
      return;
    }

    final String action = intent.getAction();

    // A null or unrecognised action falls through every branch and does nothing.
    if ("register".equals(action)) {
      // If the "client_id" extra is missing, the token is null and subscribe returns without doing
      // anything.
      final String token = intent.getStringExtra("client_id");
      subscribe(token, true);
    } else if ("check_register".equals(action)) {
      final String token = intent.getStringExtra("client_id");
      subscribe(token, false);
    } else if ("unregister".equals(action)) {
      PushRegistrar registrar = createClient(this);

      Callback2<String> callback = new UnregistrationCallback();

      // The registrar's stored device token identifies which registration to remove. When it is
      // empty, no request is sent and the callback's onFailure is called directly.
      String deviceToken = registrar.prefs.getString("deviceToken", "");
      if (deviceToken != null && !deviceToken.isEmpty()) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("device_token", deviceToken);
        parameters.put("platform", "GCM");

        // The request goes to the registrar endpoint with "unsubscribe" appended. Its outcome is
        // forwarded to the UnregistrationCallback.
        HttpPost request = RequestBuilder.buildJsonPost(
            RequestBuilder.appendPath(registrar.endpointUrl, "unsubscribe"),
            parameters
        );
        registrar.transport.send(request, new ForwardingCallback(callback));
      } else {
        callback.onFailure(new RuntimeException("This device is not registered"));
      }
    }
  }

  private static PushRegistrar createClient(final Context context) {
    final String endPoint = "https://registrar.push.example/api/pns/client/" +
        "register/" +
        "v1/" +
        ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.TENANT_ID);

    return new PushRegistrar(context, endPoint, "safe");
  }

  /**
   * Registers the device token with the push registrar, if needed,
   * and registers the push receiver.
   *
   * @param token      device token to register.
   * @param ignoreFlag does not take into account,
   *                   that app is already registered to push notifications.
   */
  private void subscribe(final String token, final boolean ignoreFlag) {
    // A null or empty token means there is nothing to register.
    if (TextUtils.isEmpty(token)) {
      return;
    }

    final PushRegistrar registrar = createClient(this);
    final String savedPushClientId = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
    // Registration is needed when it is forced, when the token differs from the registrar's stored
    // device token, or when no client id has been saved. For example, check_register with an
    // unchanged token and a saved id gives false, while the same call with an empty saved id gives
    // true.
    boolean needToRegister = ignoreFlag ||
        !(token.equals(registrar.prefs.getString("deviceToken", "")) &&
            !TextUtils.isEmpty(savedPushClientId));


    Object[] args = {
        ignoreFlag,
        token,
        registrar.prefs.getString("deviceToken", ""),
        savedPushClientId
    };

    if (needToRegister) {
      // Registration is asynchronous. On success, RegistrationCallback saves the client id and
      // attaches the receiver.
      registrar.registerDeviceToken(token, new RegistrationCallback());
    } else {
      final Context appContext = MobileSecurityApplication.getInstance();
      final PushMessageProcessor pushProcessor = new PushMessageProcessor();

      // When the device is already registered, only the PushMessageProcessor receiver is attached
      // again so that pushes keep being handled.
      ProtectionManager.getInstance().registerReceiver(
          appContext,
          pushProcessor,
          TaskType.PUSH_BACKROUND
      );
    }
  }

  private static final int JOB_ID = 1005;
}
