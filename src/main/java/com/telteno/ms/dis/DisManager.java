/*
 * Collects installed, essential and system app lists into a stored pending item and wakes
 * DisService to send it. enqueuePendingData merges the new lists into that item under the
 * DisSettings lock, which DisService also holds while it moves pending data to sending. Once init
 * has registered the singleton as a settings listener, a change of client UUID replaces both the
 * pending and the sending items with empty ones.
 */
package com.telteno.ms.dis;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.HashMap;

import app.scan.ChangeListener;
import app.scan.ActivationState;
import app.scan.PackageDetails;
import app.scan.ProtectionManager;
import app.scan.Setting;

public class DisManager implements ChangeListener {

  private static volatile DisManager instance;

  /**
   * Synchronized on the class, so at most one instance is created.
   */
  public static synchronized DisManager getInstance() {
    if (instance == null) {
      instance = new DisManager();
    }
    return instance;
  }

  private DisManager() {
    ActivationState.getInstance();
  }

  /**
   * Creates the instance and lets it hear settings changes, so that a new client UUID drops the
   * data gathered for the old account.
   */
  public static void init() {
    ApplicationSettings.isBatchEditing().addListener(getInstance());
  }

  public static void enqueuePendingData(
      @NonNull ArrayList<PackageDetails> installedApps,
      @Nullable ArrayList<String> essentialApps,
      @Nullable ArrayList<String> systemApps) {

    final DisSettings store = DisSettings.getSettingsStore();
    // The read, merge and write must share one lock hold; otherwise a concurrent move to sending
    // in DisService could leave the same data in both items.
    synchronized (store.getLock()) {

      // Read pending data item
      final DisSettingItem oldPendingData =
          (DisSettingItem) store.getValue(DisSettings.Key.PENDING_DATA, DisSettingItem.class);

      // Add latest data to the pending data item
      final DisSettingItem newPendingData =
          new DisSettingItem(installedApps, essentialApps, systemApps, oldPendingData);

      // Store it again
      store.putValue(DisSettings.Key.PENDING_DATA, newPendingData, DisSettingItem.class);
    }

    // The check is queued after the lock is released.
    final Context context = MobileSecurityApplication.getInstance();
    final Intent intent = new Intent(context, DisService.class);
    intent.setAction(DisService.REQUEST_SEND_CHECK_ACTION);
    DisService.enqueueCheck(context, intent);
  }

  /**
   * Queues the same check as enqueuePendingData without adding data, so whatever is already stored
   * gets sent.
   */
  public static void triggerPendingCheck() {
    final Context context = MobileSecurityApplication.getInstance();
    final Intent intent = new Intent(context, DisService.class);
    intent.setAction(DisService.REQUEST_SEND_CHECK_ACTION);
    DisService.enqueueCheck(context, intent);
  }

  public static boolean isDisAvailable() {
    ApplicationSettings.isBatchEditing();
    // Requires both sign-in and the app control consent setting.
    return ApplicationSettings.isBatchEditing()
        .getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
        && ProtectionManager.getInstance().getEngine().isEnabled(Setting.HAS_APP_CONTROL_CONSENT);
  }

  @Override
  public void onChanged(Object key) {
      // Only a UUID change clears data. Both items are reset together under the store lock, so
      // data gathered under the previous account is not sent.
      if ((ApplicationSettings.Key) key == ApplicationSettings.Key.CCR_CLIENT_UUID) {
          DisSettings dataStore = DisSettings.getSettingsStore();
          synchronized (dataStore.getLock()) {
              dataStore.putAll(new ClearedDataValues());
          }
      }
  }

  /*package*/
  static class ClearedDataValues extends HashMap<DisSettings.Key, Object>{

      /**
       * Fresh empty items for both keys, applied in a single putAll.
       */
      ClearedDataValues() {
          put(DisSettings.Key.PENDING_DATA, new DisSettingItem());
          put(DisSettings.Key.SENDING_DATA, new DisSettingItem());
      }
  }
}
