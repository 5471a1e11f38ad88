/*
 * Mutable holder for the values used to build one notification, including its ids, text, url,
 * flags, tap intent and actions, kept in insertion order. The icon defaults to the scanning icon
 * resource.
 */
package app.scan;

import android.app.PendingIntent;

import com.telteno.ms.dc.R;

import androidx.core.app.NotificationCompat;

import java.util.LinkedList;

// Notification configuration data
public final class NotificationConfig {
    int requestCode;
    String channelId;
    String tag;
    int iconRes = R.drawable.ultralight_notification_scanning_icon;
    String title;
    String message;
    String url;
    int flags;
    public PendingIntent contentIntent;

    LinkedList<NotificationCompat.Action> actions = new LinkedList<>();
}
