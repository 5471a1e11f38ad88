/*
 * Started service that turns tracking intents from BrowserTrackingHelper into numbered events on
 * the TrackingHelper singleton, one per start command. The action string selects the event number,
 * and the extras supply its positional values. Unknown actions and null intents do nothing, and
 * START_NOT_STICKY asks the system not to recreate the service after it is killed.
 */
package com.telteno.ms.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;

public class SafeBrowserTracker extends Service {
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final Object[] logArgs = {intent, flags, startId};

    // A null intent yields a null action, which skips every branch.
    final String action = (intent != null) ? intent.getAction() : null;
    if (action != null) {
      if (action.equals("com.telteno.ms.tracking.TRACK_SAFE_BROWSER")) {
        final String reason = intent.getStringExtra("reason");
        TrackingHelper.getInstance().trackEvent(10, reason);
      } else if (action.equals("com.telteno.ms.tracking.TRACK_BLOCK_PAGE_SHOWN")) {
        final String block_type = intent.getStringExtra("block.type");
        final String blockedBrowser = intent.getStringExtra("blocked.browser");
        // The signed-in flag for safe digi-parenting is read here, in the service, and appended as
        // the third value of event 11.
        final boolean isSignedIn = ApplicationSettings.isBatchEditing().
        getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
        TrackingHelper.getInstance().trackEvent(11, block_type, blockedBrowser, isSignedIn);
      } else if (action.equals("com.telteno.ms.tracking.TRACK_TOAST_SHOWN")) {
        final String toastType = intent.getStringExtra("toast.type");
        final String blockedBrowser = intent.getStringExtra("blocked.browser");
        TrackingHelper.getInstance().trackEvent(40, toastType, blockedBrowser);
      } else if (action.equals("com.telteno.ms.tracking.TRACK_PUSH_NOTIFICATION_TAPPED")) {
        final PushNotificationMessage pushMessage = intent.getParcelableExtra("push.message");
        // A missing message sends nothing; otherwise its type, url and campaign id become
        // values[0..2] of event 44.
        if (pushMessage != null) {
          TrackingHelper.getInstance().trackEvent(44, pushMessage.type, pushMessage.url, pushMessage.campaignId);
        }
      } else if (action.equals("com.telteno.ms.tracking.TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED")) {
        final String userAgent = intent.getStringExtra("failed.user.agent");
        TrackingHelper.getInstance().trackEvent(71, userAgent);
      }
    }

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }
}
