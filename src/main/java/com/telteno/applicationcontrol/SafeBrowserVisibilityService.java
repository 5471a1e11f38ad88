/*
 * Tracks the secure browser's visibility through the service lifecycle, which runs on the main
 * thread.
 */
package com.telteno.applicationcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The secure browser binds this service while it is visible, so the service lives exactly as
 * long as the browser is on screen.
 */
public class SafeBrowserVisibilityService extends Service {
    /**
     * Set when the service is created on first bind and cleared when it is destroyed after the
     * last unbind.
     */
    private static SafeBrowserVisibilityService instance;

    /**
     * @return true while the secure browser is bound, that is visible.
     */
    public static boolean isVisible() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder with no methods: the binding exists only to keep the service alive.
        return new Binder();
    }
}
