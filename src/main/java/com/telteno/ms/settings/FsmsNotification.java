/*
 * Lists the notification kinds the user can switch on or off and keeps their state as one integer
 * bitmask in the APP_NOTIFICATIONS setting. Bit n stands for the constant with ordinal n.
 * setEnabled reads the mask, changes one bit and writes it back, while toBitmask and fromBitmask
 * convert between the mask and an EnumSet. From Android O on, isEnabled ignores the mask and asks
 * the system whether notifications and this kind's channel are enabled. Because the bits follow
 * ordinals, reordering or inserting constants changes the meaning of masks already stored.
 */
package com.telteno.ms.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.EnumSet;

import app.scan.NotificationHelper;
import app.scan.SecureStorage;
import app.scan.SettingsProvider;

public enum FsmsNotification {
    /**
     * On Android O and later this one is always treated as enabled.
     */
    SHOW_APP_NOTIFICATIONS,

    /**
     * Besides updating the mask, the Wi-Fi warning also reports the toggle to the default store
     * from SettingsProvider.
     */
    SHOW_WIFI_WARN_NOTIFICATION {
        @Override
        public final void setEnabled(boolean enable) {
            super.setEnabled(enable);
            SettingsProvider.getInstance()
                .getDefaultStore()
                .onToggled(enable);
        }
    },

    SHOW_IN_APP_PUSH_NOTIFICATION {
        @Override
        public final void setEnabled(boolean enable) {
            super.setEnabled(enable);
            // The in-app push kind also reports each change through TrackingHelper.
            TrackingHelper.getInstance().trackEvent(46, enable);
        }
    },

    SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION,

    SHOW_TRUSTED_BANKING_SITE_NOTIFICATION,

    SHOW_BROWSER_ENFORCEMENT_NOTIFICATION;

    /**
     * Sets whether this notification should be shown.
     */
    public void setEnabled(boolean enable) {
        // Read-modify-write of the stored mask: for example, a stored 5 (ordinals 0 and 2) becomes
        // 7 when SHOW_WIFI_WARN_NOTIFICATION is enabled.
        SecureStorage store = ApplicationSettings.isBatchEditing();
        EnumSet<FsmsNotification> enabledSet = fromBitmask(
            ApplicationSettings.isBatchEditing().getInt(ApplicationSettings.Key.APP_NOTIFICATIONS));
        if (enable) {
            enabledSet.add(this);
        } else {
            enabledSet.remove(this);
        }
        // The mask is written in its Gson JSON form, which is the decimal integer text.
        store.storeValue(ApplicationSettings.Key.APP_NOTIFICATIONS,
            store.gson.toJson(Integer.valueOf(toBitmask(enabledSet)), int.class));
    }

    /**
     * Returns {@code true} if this notification should be displayed.
     */
    public final boolean isEnabled() {
        boolean appNotificationsEnabled = true;
        // On O and later the app-wide entry is always true. Other kinds need app notifications
        // allowed and an existing channel with importance of at least IMPORTANCE_LOW, so
        // IMPORTANCE_MIN or NONE count as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this == SHOW_APP_NOTIFICATIONS) {
                return true;
            }
            NotificationHelper helper = new NotificationHelper(MobileSecurityApplication.getInstance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appNotificationsEnabled = helper.notificationManager.areNotificationsEnabled();
            }
            if (!appNotificationsEnabled) {
                return false;
            }
            NotificationChannel channel = getNotificationChannel();
            return channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_LOW;
        } else {
            // Below O, the stored mask alone decides.
            return fromBitmask(ApplicationSettings.isBatchEditing().getInt(ApplicationSettings.Key.APP_NOTIFICATIONS))
                .contains(this);
        }
    }

    /**
     * Returns true if at least one notification is disabled in the stored setting.
     */
    public static boolean hasDisabledNotifications() {
        // Reads only the stored mask, not channel state; for example, a stored 62 lacks bit 0 and
        // yields true.
        return !fromBitmask(ApplicationSettings.isBatchEditing().getInt(ApplicationSettings.Key.APP_NOTIFICATIONS))
            .containsAll(EnumSet.allOf(FsmsNotification.class));
    }

    /**
     * Returns null below O and for the app-wide entry, which has no channel of its own; other
     * kinds look up the channel whose id NotificationHelper gives.
     */
    public final NotificationChannel getNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this == SHOW_APP_NOTIFICATIONS) {
                return null;
            }
            String channelId = NotificationHelper.getChannelId(this);
            NotificationManager notificationManager = (NotificationManager) MobileSecurityApplication.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.getNotificationChannel(channelId); // null if not created yet
        } else {
            return null;
        }
    }

    /**
     * Returns the bitmask with every notification enabled.
     */
    public static int getAllFlags() {
        // With the six constants this is 63 (bits 0 to 5).
        EnumSet<FsmsNotification> set = EnumSet.allOf(FsmsNotification.class);
        MobileSecurityApplication.getInstance();
        return toBitmask(set);
    }

    /**
     * A null set maps to -1, which fromBitmask turns back into null. Each constant adds 1 <<
     * ordinal, so ordinals must stay below 31 for the mask to stay non-negative.
     */
    public static int toBitmask(EnumSet<FsmsNotification> set) {
        if (set == null) {
            return -1;
        }
        int result = 0;
        set.remove(null);
        for (FsmsNotification notification : set) {
            result |= 1 << notification.ordinal();
        }
        return result;
    }

    public static EnumSet<FsmsNotification> fromBitmask(int bitmask) {
        // A negative mask returns null rather than a set.
        if (bitmask < 0) {
            return null;
        }
        EnumSet<FsmsNotification> result = EnumSet.noneOf(FsmsNotification.class);
        // Each pass clears the lowest set bit and adds the constant at that bit's index. For 5, i
        // = 0 adds ordinal 0 and leaves 4, then i = 2 adds ordinal 2 and leaves 0. A set bit at or
        // above the number of constants throws ArrayIndexOutOfBoundsException.
        for (int i = Integer.numberOfTrailingZeros(bitmask); bitmask != 0; ) {
            bitmask ^= Integer.lowestOneBit(bitmask);
            result.add(FsmsNotification.values()[i]);
            i = Integer.numberOfTrailingZeros(bitmask);
        }
        return result;
    }
}
