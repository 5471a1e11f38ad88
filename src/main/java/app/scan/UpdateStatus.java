/*
 * Stamps the last update date. It asks ServerTimeClock for the current calendar and stores its
 * Date under LAST_UPDATE_DATE through the object returned by ApplicationSettings.isBatchEditing().
 */
package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

/**
 * Completion of an update run that the user started.
 */
public final class UpdateStatus {

    private UpdateStatus() {
    }

    /**
     * Records the current (server or network) time as the last update date, which the home page
     * shows.
     */
    public static void markCompleted() {
        ApplicationSettings.isBatchEditing().putDate(ApplicationSettings.Key.LAST_UPDATE_DATE,
                ServerTimeClock.getCalendar(MobileSecurityApplication.getInstance()).getTime());
    }
}
