/*
 * Drives the foreground-service notification for background scanning through the given service,
 * always under the same notification id. Two pieces of state decide what is shown. The scanning
 * flag is toggled by startScanning and stopForeground. activeCount is raised by each
 * showNotification and lowered by releaseTask. While any task is active its notification wins, and
 * releasing the last task either returns to the app-label scanning notification or stops
 * foreground mode. Every public state-changing method does nothing while setting ULSETT_z33 is
 * true. A single builder is reused, so each notification overwrites the previous one's fields.
 */
package app.scan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.telteno.ufo.SettingException;
import com.telteno.ufo.UltraLightServiceBase;

/**
 * Notification management for Ultralight background scanning feature.
 */
public final class ScanNotifier
{
    private String scanningTitle;
    /**
     * Zero when the colour resource is absent, in which case buildNotification leaves the colour
     * unset.
     */
    private final int colorRes;
    private int    iconRes;

    public Context context;

    public boolean scanning;
    /**
     * Number of showNotification calls not yet matched by releaseTask.
     */
    private int     activeCount;

    public String label;

    public Intent settingsIntent;

    public Notification scanNotification = null;

    public UltraLightServiceBase service;

    /**
     * Main constructor.
     */
    public ScanNotifier(Context context, UltraLightServiceBase svc)
    {
        this.context = context;

        int res = context.getResources().getIdentifier("ultralight_notification_scanning_icon", "drawable", context.getPackageName());
        // getIdentifier returns 0 for a missing resource, so the app's own icon is used instead.
        this.iconRes = (res != 0) ? res : context.getApplicationInfo().icon;

        service = svc;

        this.activeCount = 0;

        // Get resource strings (for language support).
        this.scanningTitle = getStringRes(this.context, "ultralight_notification_scanning");
        this.colorRes = context.getResources().getIdentifier("ultralight_notification_icon_color", "color", context.getPackageName());

        // Empty when the channel id string resource does not exist, since getStringRes falls back
        // to an empty string.
        channelId = getStringRes(this.context, "ultralight_notification_channel_id");
        this.channel = new NotificationCompat.Builder(this.context, channelId);

        // From API 26, the two hard-coded channel ids are deleted unless one of them is the
        // configured channel, leaving only the channel in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (! "com.telteno.ufo".equals(channelId))
            {
                NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.getNotificationChannel("com.telteno.ufo") != null)
                {
                    notificationManager.deleteNotificationChannel("com.telteno.ufo");
                }
            }

            if (! "com.telteno.ufo.2".equals(channelId))
            {
                NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.getNotificationChannel("com.telteno.ufo.2") != null)
                {
                    notificationManager.deleteNotificationChannel("com.telteno.ufo.2");
                }
            }
        }

        this.scanning = false;

        // Get app (product) name.
        PackageItemInfo applicationInfo = context.getApplicationInfo();
        try
        {
            // Use app resource string if possible.
            int stringId = applicationInfo.labelRes;
            // The label stays null when the app has neither a label resource nor a non-localized
            // label, or when the resource lookup fails.
            this.label = (stringId != 0) ? context.getString(stringId)
                    : (applicationInfo.nonLocalizedLabel != null) ? applicationInfo.nonLocalizedLabel.toString() : null;
        }
        catch (Resources.NotFoundException ignore) { }
    }

    /**
     * Get resource string (or default to empty string if it doesn't exist).
     *
     * @param context context
     * @param resName name of string resource (e.g., ultralight_notification_scanning)
     * @return string value
     */
    private static String getStringRes(Context context, String resName)
    {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(resName, "string", context.getPackageName());
        return (resId != 0) ? resources.getString(resId) : "";
    }

    /**
     * Get intent to launch when the notification is tapped.
     *
     * @return intent
     */
    private Intent getSettingsIntent()
    {
        // A parsed intent is cached after the first success. A SettingException leaves the field
        // unset, so the lookup is tried again on the next call. Any parse failure clears the
        // stored setting so the bad URI is not parsed again.
        if (this.settingsIntent == null)
        {
            try
            {
                String settingsURI = UltralightSettings.getInstance().getString("ULSETT_z16");
                if (! TextUtils.isEmpty(settingsURI))
                {
                    this.settingsIntent = Intent.parseUri(settingsURI, 0);
                }
            }
            catch (SettingException ignore) { }
            catch (Exception err)
            {
                UltralightSettings.getInstance().setString("ULSETT_z16", "");
                this.settingsIntent = null;
            }
        }

        // Falls back to an empty Intent, so the pending intent always has something to wrap.
        return (this.settingsIntent != null) ? this.settingsIntent : new Intent();
    }

    public NotificationCompat.Builder channel;
    public String channelId;

    /**
     * Get color for icon.
     *
     * @return color value
     */
    private int getColor()
    {
        Resources resources = this.context.getResources();
        int color = 0;
        try
        {
            // A missing colour yields 0 instead of an exception.
            color = resources.getColor(this.colorRes);
        }
        catch (Resources.NotFoundException ignore) { }
        return color;
    }

    /**
     * Generate background scanning notification.
     */
    public final synchronized void showNotification()
    {
        if (UltralightSettings.getInstance().getBoolean("ULSETT_z33"))
        {
            return;
        }

        // The count rises on every call, so each call needs a matching releaseTask before
        // foreground mode can end.
        Notification notification = buildNotification(ScanNotifier.this.scanningTitle, this.channel);
        this.activeCount++;

        service.startForegroundMode(342424, notification);
    }

    public final synchronized void stopForeground()
    {
        if (UltralightSettings.getInstance().getBoolean("ULSETT_z33"))
        {
            return;
        }

        if (!this.scanning)
        {
            return;
        }

        // While tasks are active only the flag is cleared, and the last releaseTask then stops
        // foreground mode.
        this.scanning = false;

        if (this.activeCount > 0)
        {
            return;
        }

        service.stopForegroundMode();
    }

    public final synchronized void startScanning()
    {
        if (UltralightSettings.getInstance().getBoolean("ULSETT_z33"))
        {
            return;
        }

        if (this.scanning)
        {
            return;
        }

        this.scanning = true;

        // With tasks active only the flag is set; releaseTask later shows the label notification
        // once the last task ends.
        if (this.activeCount > 0)
        {
            return;
        }

        Notification notification = buildNotification(this.label, this.channel);

        service.startForegroundMode(342424, notification);
    }

    public final synchronized void releaseTask()
    {
        if (UltralightSettings.getInstance().getBoolean("ULSETT_z33"))
        {
            return;
        }

        boolean clearNotification = false;

        // Only the release of the last active task clears the notification.
        if (this.activeCount > 0)
        {
            // Decrements only while positive, so extra releases cannot drive the count below zero.
            if (--this.activeCount == 0)
            {
                clearNotification = true;
            }
        }

        if (clearNotification)
        {
            if (this.scanning)
            {
                // The flag is cleared first so that startScanning does not return early; it sets
                // the flag again and shows the label notification.
                this.scanning = false;
                startScanning();
            }
            else
            {
                this.service.stopForegroundMode();
            }
        }
    }

    /**
     * Mutates the shared builder passed in, so the title, icon, colour and intent replace those of
     * any earlier notification.
     */
    public final Notification buildNotification(String title, NotificationCompat.Builder channel)
    {
        Intent intent = getSettingsIntent();

        channel.setContentTitle(title);
        channel.setSmallIcon(this.iconRes);

        if (this.colorRes != 0)
        {
            channel.setColor(this.getColor());
        }

        channel.setOngoing(true);

        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so a tap
        // always uses the latest settings intent. From API 31 on a PendingIntent must state its
        // mutability.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        channel.setContentIntent(pendingIntent);

        Notification nf = channel.build();

        return nf;
    }
}
