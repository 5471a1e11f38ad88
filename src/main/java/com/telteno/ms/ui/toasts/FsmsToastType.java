/*
 * Ties each toast kind to one FsmsNotification setting. A toast kind counts as enabled exactly
 * when its setting does, so turning a notification off also silences its toast.
 */
package com.telteno.ms.ui.toasts;

import com.telteno.ms.settings.FsmsNotification;

/**
 * The kinds of {@link FsmsToast}, each shown only while the {@link FsmsNotification} it maps to is
 * enabled.
 */
public enum FsmsToastType {
    TOAST_SAFE_APP(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION),
    TOAST_BANKING(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION),
    TOAST_BROWSER_ENFORCEMENT(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION),
    TOAST_TIME_LIMITS(FsmsNotification.SHOW_APP_NOTIFICATIONS);

    /**
     * The notification setting, and on API 26 and later the channel, of this toast.
     */
    final FsmsNotification notification;

    FsmsToastType(FsmsNotification notification) {
        this.notification = notification;
    }

    /**
     * Delegates to the mapped setting on every call and holds no value here, so the answer follows
     * the setting as it stands at the time of the check.
     */
    final boolean isEnabled() {
        return notification.isEnabled();
    }
}
