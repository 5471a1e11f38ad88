/*
 * Filters incoming push bundles and shows the accepted ones as notifications. isValidBundle
 * accepts only bundles whose type id is db_marketing. For those it records a tracking event and
 * then rejects the bundle while parental control is active. shouldAbort turns the bundle into a
 * PushNotificationMessage through parseMessage and shows it under a fixed notification id, but
 * only when both the app-notification and in-app-push settings are on.
 */
package com.telteno.ms.push;

import android.os.Bundle;

import app.scan.FeatureFlag;
import app.scan.GuardedReceiver;
import app.scan.NotificationHelper;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.URI;
import java.net.URISyntaxException;

public class PushMessageProcessor extends GuardedReceiver {

  @Override
  public final boolean isValidBundle(final Bundle bundle) {
    // A missing key or any type other than db_marketing rejects the bundle before anything is
    // tracked.
    String messageType = bundle.getString("pns_message_type_id", "");
    if (!bundle.containsKey("pns_message_type_id")
        || !messageType.equals("db_marketing")) {
      return false;
    }

    // The flag is true when in-app push display is off, which is the same case in which
    // shouldAbort shows nothing, so the tracking event records whether this message will be
    // suppressed.
    final boolean out =
        !FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled();

    String campaign = bundle.getString("pns_campaign_id", "");
    // The event is recorded even when the parental-control check below then rejects the bundle.
    TrackingHelper.getInstance().trackEvent(
        41,
        messageType,
        out,
        campaign
    );
    // don't show push notifications if parental control is active
    return !FeatureFlag.PARENTAL_CONTROL.isActive(MobileSecurityApplication.getInstance());
  }

  @Override
  public boolean shouldAbort(Bundle bundle) {
    try {
      if ((FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() &&
          FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled())) {
        PushNotificationMessage pushNotificationMessage = parseMessage(bundle);
        new NotificationHelper(MobileSecurityApplication.getInstance())
            .showNotification(NOTIFICATION_ID, pushNotificationMessage, bundle);
      }
    } catch (URISyntaxException ignored) {
      // malformed button URL: no notification is shown
    }
    // shouldAbort returns true on every path, whether or not a notification was shown or parsing
    // failed.
    return true;
  }

  /**
   * The URI is built first, so a malformed button URL throws before any other field is read.
   * Missing keys become empty strings, and an empty URL parses as an empty relative URI. The type
   * id string is mapped to a Type by the PushNotificationMessage constructor.
   */
  public static PushNotificationMessage parseMessage(final Bundle bundle) throws URISyntaxException {
    String url = bundle.getString("pns_message_button_url", "");
    URI uri = new URI(url);

    String typeId = bundle.getString("pns_message_type_id", "");
    String title = bundle.getString("pns_message_title", "");
    String body = bundle.getString("pns_message_body", "");
    String buttonTitle = bundle.getString("pns_message_button_title", "");
    String campaignId = bundle.getString("pns_campaign_id", "");

    return new PushNotificationMessage(typeId, title, body, buttonTitle, uri, campaignId);
  }

  /**
   * Every notification shown by this receiver uses this one id.
   */
  private static final int NOTIFICATION_ID = -48;
}
