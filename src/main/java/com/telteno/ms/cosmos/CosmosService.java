/*
 * Background worker that runs queued Cosmos jobs: it either registers the push client ID with the
 * backend or syncs settings into the parental control and app control handlers. Each job builds a
 * fresh SettingsClient for the tenant's Cosmos URL, authenticated through the shared CCR token
 * client. A sync answered with 200 or 304 records the last settings check date.
 */
package com.telteno.ms.cosmos;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.dc.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.scan.AppControlHandler;
import app.scan.SettingsClient;
import app.scan.NrsResponseParser;
import app.scan.ServerTimeClock;
import app.scan.ParentalControlHandler;

public class CosmosService extends JobIntentService {

  /**
   * Every enqueue of this service must use this same job ID.
   */
  private final static int JOB_ID = 1002;

  /**
   * The order is fixed: parental control first, then app control. CosmosSettingsHandler calls them
   * in this order and stops at the first one that fails.
   */
  private final List<ICosmosValuesHandler> handlers =
      Arrays.asList(new ParentalControlHandler(), new AppControlHandler());

  static final String SETTINGS_RETRIEVE_ACTION = "retrieve_settings";
  static final String SETTINGS_RETRIEVE_FORCE_ACTION = "retrieve_settings_forced";
  static final String PNC_ID_REGISTER = "register_pns_id";

  static void enqueueCosmosWork(@NonNull Context context, @NonNull Intent work) {
    enqueueWork(context, CosmosService.class, JOB_ID, work);
  }

  @Override
  public final void onHandleWork(@NonNull Intent intent) {
    final String action = intent.getAction();
    if (PNC_ID_REGISTER.equals(action)) {
      try {
        final ApplicationSettings.Key key = ApplicationSettings.Key.PUSH_CLIENT_ID;
        final String pncId = ApplicationSettings.isBatchEditing().getString(key);
        final SettingsClient client = createSettingsClient();

        // A NullPointerException here, as in fetchSettings, is swallowed, so the job simply ends
        // with no retry and no tracking.
        client.api.syncNode(pncId);
      } catch (final NullPointerException ignored) {
      }
    } else if (SETTINGS_RETRIEVE_ACTION.equals(action)) {
      fetchSettings(false);
    } else if (SETTINGS_RETRIEVE_FORCE_ACTION.equals(action)) {
      fetchSettings(true);
    }
  }

  private SettingsClient createSettingsClient() {
    final String sdkVersion = "COSMOS/na";
    // The cosmos_url resource is a format string whose first argument is the tenant ID.
    return new SettingsClient(
      this,
      String.format(
        getString(R.string.cosmos_url),
        ApplicationSettings.isBatchEditing()
            .getString(ApplicationSettings.Key.TENANT_ID)),
        new CcrManager().getTokenClient(),
        NrsResponseParser.buildUserAgent(this, sdkVersion));
  }

  private void fetchSettings(boolean forced) {
    try {
      final SettingsClient client = createSettingsClient();
      final CosmosSettingsHandler handler = new CosmosSettingsHandler(handlers);
      final int responseCode = client.api.syncSettings(handler, forced);

      TrackingHelper.getInstance()
          .trackEvent(
              52,
              responseCode);

      // Both 200 and 304 count as a completed check; any other code leaves the last check date
      // unchanged.
      if (responseCode == 200 || responseCode == 304) {
        final ServerTimeClock serverTimeClock = ServerTimeClock.getInstance();
        final Date serverAdjustedTimePoint;
        // A timeOffset of -1000 falls back to the device clock; any other value is used directly
        // as the date in epoch milliseconds.
        if (serverTimeClock.timeOffset != -1000L) {
          final long adjustedTime = serverTimeClock.timeOffset;
          serverAdjustedTimePoint = new Date(adjustedTime);
        } else {
          serverAdjustedTimePoint = new Date();
        }
        ApplicationSettings.isBatchEditing()
            .putDate(
                ApplicationSettings.Key.LAST_COSMOS_SETTINGS_CHECK_DATE, serverAdjustedTimePoint);
      }
    } catch (final NullPointerException ignored) {
    }
  }
}
