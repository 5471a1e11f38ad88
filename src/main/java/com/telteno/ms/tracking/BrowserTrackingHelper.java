/*
 * Static helpers that pack one browser or push tracking request into an explicit Intent for
 * SafeBrowserTracker and start that service, so the tracking work runs in the service instead of
 * the caller. Each helper sets an action string and extras, and SafeBrowserTracker.onStartCommand
 * reads them back, so both sides must keep these exact action and extra names.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.push.PushNotificationMessage;

/**
 * Utility class for browser related statistics tracking.
 */
public final class BrowserTrackingHelper {

  public static void trackSafeBrowser(final Context context, final String reason) {
    final Intent intent = new Intent(context, SafeBrowserTracker.class);
    intent.setAction("com.telteno.ms.tracking.TRACK_SAFE_BROWSER");
    intent.putExtra("reason", reason);
    context.startService(intent);
  }

  /**
   * The signed-in flag that event 11 also needs is not passed here; SafeBrowserTracker reads it
   * from settings when it handles this action.
   */
  public static void trackBlockPageShown(final Context context, final String block_type,
      final String blockedBrowser) {
    final Intent intent = new Intent(context, SafeBrowserTracker.class);
    intent.setAction("com.telteno.ms.tracking.TRACK_BLOCK_PAGE_SHOWN");
    intent.putExtra("block.type", block_type);
    intent.putExtra("blocked.browser", blockedBrowser);
    context.startService(intent);
  }

  public static void trackToastShown(final Context context, final String toastType,
      final String blockedBrowser) {
    final Intent intent = new Intent(context, SafeBrowserTracker.class);
    intent.setAction("com.telteno.ms.tracking.TRACK_TOAST_SHOWN");
    intent.putExtra("toast.type", toastType);
    intent.putExtra("blocked.browser", blockedBrowser);
    context.startService(intent);
  }

  /**
   * The message is stored under "push.message" and read back with getParcelableExtra; the service
   * sends nothing when that read returns null.
   */
  public static void trackPushNotificationTapped(final Context context, final PushNotificationMessage pushMessage) {
    final Intent intent = new Intent(context, SafeBrowserTracker.class);
    intent.setAction("com.telteno.ms.tracking.TRACK_PUSH_NOTIFICATION_TAPPED");
    intent.putExtra("push.message", pushMessage);
    context.startService(intent);
  }

  /**
   * Only the raw user agent string is passed; the service forwards it as the single value of event
   * 71.
   */
  public static void trackUserAgentRegexFailed(final Context context, final String userAgent) {
    final Intent intent = new Intent(context, SafeBrowserTracker.class);
    intent.setAction("com.telteno.ms.tracking.TRACK_SAFE_BROWSER_USER_AGENT_REGEX_FAILED");
    intent.putExtra("failed.user.agent", userAgent);
    context.startService(intent);
  }

}
