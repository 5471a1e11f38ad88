/*
 * Turns the accessibility service's window reports into TaskInfo events for a TaskMonitor
 * listener. addCallback stores the listener and registers this object as the service's single
 * static callback, so a later registration replaces an earlier one. removeCallback clears both.
 * isMonitoring is true only while a listener is set and the service is enabled in settings.
 */
package com.telteno.ms.accessibility;

import android.content.ComponentName;
import android.content.Context;

import com.telteno.activitymonitor.TaskInfo;

import app.scan.ProtectionManager;
import app.scan.FeatureFlag;
import app.scan.TaskMonitor;

/**
 * Supplier using accessibility service.
 */
public class FsAccessibilityActivityMonitor implements TaskMonitor, FsAccessibilityService.IAccessibilityCallback {

    private final Context context;
    private Callback listener;

    public FsAccessibilityActivityMonitor(Context context) {
        this.context = context;
    }

    /**
     * @param listener Callback listener for task updates.
     * @return always true.
     */
    @Override
    public final boolean addCallback(Callback listener) {
        // Listener and service registration change together under this object's lock, so
        // onWindowStateChanged never sees one without the other.
        synchronized (this) {
            this.listener = listener;
            FsAccessibilityService.setCallback(this);
        }
        return true;
    }

    @Override
    public final boolean removeCallback() {
        synchronized (this) {
            this.listener = null;
            FsAccessibilityService.setCallback((FsAccessibilityService.IAccessibilityCallback) null);
        }
        return true;
    }

    @Override
    public final boolean isMonitoring() {
        return listener != null && FsAccessibility.isServiceEnabled(context);
    }

    @Override
    public final void onWindowStateChanged(ComponentName component, boolean isMultiWindowChange,
        boolean huaweiUltraBatteryExploiter, boolean showUserActivity, boolean showClockActivity, boolean screenPinExploiter) {
        synchronized (this) {
            if (listener == null) {
                return;
            }
            TaskInfo event = new TaskInfo();
            // An event carries only one component, so it fills both the top and base activity.
            event.topActivity = component;
            event.baseActivity = component;
            event.inMultiWindowMode = isMultiWindowChange;
            event.huaweiUltraBatteryExploiter = huaweiUltraBatteryExploiter;
            event.guestModeExploiter = showUserActivity;
            event.timeZoneExploiter = showClockActivity;
            event.screenPinExploiter = screenPinExploiter;
            listener.onTask(event);
        }
    }

    @Override
    public final void onServiceDestroyed() {
        // Parental control is reported off only when the service is truly disabled, not on every
        // destroy.
        if (!FsAccessibility.isServiceEnabled(context)) {
            ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.PARENTAL_CONTROL.ordinal(), false);
        }
    }
}
