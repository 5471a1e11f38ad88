/*
 * A process-wide tracking entry point: getInstance builds one TrackingHelper on the application
 * context. That instance opens the tracking_settings secure storage, creates the pipeline tracker
 * and seeds its enabled flag from TRACKING_ALLOWED. It then listens to ApplicationSettings, so
 * onChanged forwards each flip of that setting to the pipeline. trackEvent checks the same setting
 * again on every call, and the heartbeat helpers keep one timestamp in settings.
 */
package com.telteno.ms.tracking;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.ChangeListener;
import app.scan.CodeHolder;
import app.scan.SecureStorage;

/**
 * The tracking front that screens and features call. Events go to the DataPipelineTracker only
 * while the TRACKING_ALLOWED setting (the EULA opt-in) is on; the pipeline's consent follows the
 * same setting. The install referrer of event 26 is also kept in settings for ReferrerUtils.
 */
public final class TrackingHelper implements ITrackingHelper, ChangeListener<Object> {

    /**
     * A screen part (fragment) whose views are tracked under its screen name (event 5).
     */
    public interface ITrackableView {
        String getScreenName();
    }

    public enum TrackingSettingsKey implements CodeHolder {
        REFERRER(0);

        private final int code;

        TrackingSettingsKey(int code) {
            this.code = code;
        }

        @Override
        public final int getKey() {
            return code;
        }
    }

    private static TrackingHelper instance;

    public final SecureStorage<TrackingSettingsKey> settings;

    private final ITrackingHelper tracker;

    private TrackingHelper(Context context) {
        settings = new SecureStorage<>(context, "tracking_settings");
        tracker = new DataPipelineTracker(context);
        ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
        tracker.setTrackingEnabled(appSettings.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        // The listener is registered last, so a change heard at once already finds the tracker
        // built.
        appSettings.addListener(this);
    }

    /**
     * This is synchronized so that two threads can't build two instances that would both register
     * as listeners.
     */
    public static synchronized TrackingHelper getInstance() {
        if (instance == null) {
            instance = new TrackingHelper(MobileSecurityApplication.getInstance());
        }
        return instance;
    }

    /**
     * Whether this build has a tracking pipeline, which decides if the opt-in is offered.
     */
    public static boolean isTrackingAvailable() {
        // Calling this builds the singleton if it doesn't exist yet.
        return getInstance().tracker != null;
    }

    /**
     * Milliseconds since the last heartbeat, or -1 when none was recorded yet.
     */
    public static long getTimeSinceLastHeartbeat() {
        long previous = ApplicationSettings.isBatchEditing().getLong(ApplicationSettings.Key.PREVIOUS_HEART_BEAT);
        // A negative stored value means no heartbeat. For example, a stored value of 1,000 with
        // the clock at 61,000 gives 60,000.
        return previous < 0 ? -1L : System.currentTimeMillis() - previous;
    }

    public static void resetHeartbeatTimer() {
        ApplicationSettings.isBatchEditing().putValue(ApplicationSettings.Key.PREVIOUS_HEART_BEAT,
                Long.valueOf(System.currentTimeMillis()), Long.class);
    }

    @Override
    public void trackEvent(int event, Object... values) {
        // The referrer is stored before the consent check, so it is kept even while tracking is
        // off. values[0] must be a String or null, or the cast throws.
        if (event == 26) {
            settings.putString(TrackingSettingsKey.REFERRER, (String) values[0]);
        }
        // Events reach the pipeline only while the user allows it (the EULA's statistics opt-in).
        if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED)) {
            tracker.trackEvent(event, values);
        }
    }

    @Override
    public void setTrackingEnabled(boolean enabled) {
        tracker.setTrackingEnabled(enabled);
    }

    @Override
    public void onChanged(Object key) {
        // This is an identity comparison, which suits a key constant, and any other changed key is
        // ignored.
        if (key == ApplicationSettings.Key.TRACKING_ALLOWED) {
            setTrackingEnabled(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        }
    }
}
