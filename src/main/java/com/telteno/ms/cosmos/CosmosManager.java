/*
 * Reacts to sign-in, credential, push ID and app control consent changes by queueing jobs on
 * CosmosService, which fetches settings or registers the push client ID. init creates the
 * singleton and subscribes it to ApplicationSettings and the protection engine. It also registers
 * CosmosMessageProcessor for settings push messages. Both schedule methods share one gate: the
 * user has signed in and tenant ID provisioning is not pending. When that gate fails, nothing is
 * queued.
 */
package com.telteno.ms.cosmos;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import app.scan.ActivationState;
import app.scan.ChangeListener;
import app.scan.Setting;
import app.scan.SettingsStore;
import app.scan.ProtectionManager;
import app.scan.TaskType;

public class CosmosManager implements ChangeListener {

  /**
   * volatile, so the double-checked locking in getInstance publishes a fully built instance to
   * other threads.
   */
  private volatile static CosmosManager instance;

  public static CosmosManager getInstance() {
    if (instance == null) {
      synchronized (CosmosManager.class) {
        // The second null check inside the lock stops two threads that both saw null from creating
        // two instances.
        if (instance == null) instance = new CosmosManager();
      }
    }

    return instance;
  }

  private CosmosManager() {
    // Both calls run only for their side effects; their results are discarded.
    MobileSecurityApplication.getInstance();
    ActivationState.getInstance();
  }

  /**
   * Creates the instance, lets it hear settings and app control changes, and attaches the
   * receiver of the settings push messages.
   */
  public static void init() {
    final CosmosManager manager = getInstance();
    ApplicationSettings.isBatchEditing().addListener(manager);
    ProtectionManager.getInstance().getEngine().addChangeListener(manager);
    ProtectionManager.getInstance().registerReceiver(
        MobileSecurityApplication.getInstance(), new CosmosMessageProcessor(), TaskType.COSMOS_SETTINGS);
  }

  /**
   * forced chooses the forced retrieval action, which CosmosService turns into the forced flag for
   * syncSettings. For example, a consent change queues forced=true and a push refresh queues
   * forced=false.
   */
  public static void scheduleSettingsRetrieval(boolean forced) {
    final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
    final boolean loggedIn =
        settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
            && !settings.getBoolean(
                ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED);
    if (loggedIn) {
      final Context context = MobileSecurityApplication.getInstance();
      final Intent intent = new Intent(context, CosmosService.class);
      if (forced) {
        intent.setAction(CosmosService.SETTINGS_RETRIEVE_FORCE_ACTION);
      } else {
        intent.setAction(CosmosService.SETTINGS_RETRIEVE_ACTION);
      }
      CosmosService.enqueueCosmosWork(context, intent);
    }
  }

  public static void scheduleRegisterPnsId() {
    final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
    final ApplicationSettings settings2 = ApplicationSettings.isBatchEditing();

    final boolean loggedIn =
        settings2.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
            && !settings2.getBoolean(
                ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED);
    // Registration also needs a stored push client ID. When it is empty, nothing is queued until
    // PUSH_CLIENT_ID changes and onChanged calls this again.
    if (loggedIn && !TextUtils.isEmpty(settings.getString(ApplicationSettings.Key.PUSH_CLIENT_ID))) {
      final Context context = MobileSecurityApplication.getInstance();
      final Intent intent = new Intent(context, CosmosService.class);
      intent.setAction(CosmosService.PNC_ID_REGISTER);
      CosmosService.enqueueCosmosWork(context, intent);
    }
  }

  @Override
  public final void onChanged(Object key) {
    final ApplicationSettings.Key crrPasswordKey;
    final ApplicationSettings.Key crrUuidKey;
    final ApplicationSettings.Key hasSignedInToSafeDigiParentingKey;
    final ApplicationSettings.Key isTenantIdProvisioningNeededKey;

    // All changes are ignored until the user has signed in; a change to the sign-in key itself
    // passes only when it has turned true.
    if (ApplicationSettings.isBatchEditing()
        .getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {

      if (key != null) {
        // Matches keys whose runtime class is ApplicationSettings.Key; other keys go on to the
        // Setting branch below.
        if (key.getClass().isAssignableFrom(ApplicationSettings.Key.class)) {
          crrPasswordKey = ApplicationSettings.Key.CCR_CLIENT_PASSWORD;
          crrUuidKey = ApplicationSettings.Key.CCR_CLIENT_UUID;
          hasSignedInToSafeDigiParentingKey =
              ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING;
          isTenantIdProvisioningNeededKey = ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED;

          // A change to the credentials, the sign-in flag or the provisioning flag restarts both
          // flows. The gates inside the schedule methods still decide whether work is actually
          // queued.
          if (key == crrUuidKey
              || key == crrPasswordKey
              || key == hasSignedInToSafeDigiParentingKey
              || key == isTenantIdProvisioningNeededKey) {
            // Credential changes use a non-forced retrieval; the forced one is kept for the
            // consent case below.
            CosmosManager.scheduleSettingsRetrieval(false);
            TrackingHelper.getInstance()
                .trackEvent(
                    68,
                    Boolean.FALSE,
                    "credentials changed");

            // If a CRR is saved, retrieve settings and provision a PNS Id to the backend
            CosmosManager.scheduleRegisterPnsId();
          } else if (key == ApplicationSettings.Key.PUSH_CLIENT_ID) {

            // Make sure that PNS ID gets provisioned, because the setting has to have been just
            // changed
            CosmosManager.scheduleRegisterPnsId();
          }
        } else if (key.getClass().isAssignableFrom(Setting.class) && key == Setting.HAS_APP_CONTROL_CONSENT) {
          final SettingsStore engine = ProtectionManager.getInstance().getEngine();
          final boolean hasConsent = engine.isEnabled(Setting.HAS_APP_CONTROL_CONSENT);
          final boolean isRemoteAppControl = engine.isEnabled(Setting.REMOTE_APP_CONTROL_ENABLED);
          // Forced retrieval runs only when consent is on and remote app control is off. If
          // consent is withdrawn, or remote control is already on, nothing is queued.
          if (hasConsent && !isRemoteAppControl) {
            CosmosManager.scheduleSettingsRetrieval(true);
            TrackingHelper.getInstance()
              .trackEvent(
                68,
                Boolean.TRUE,
                "remote app consent changed");
          }
        }
      }
    }
  }
}
