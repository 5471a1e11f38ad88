package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.telteno.ufo.UltralightService;

/** Set-up shared by the screen tests. */
final class ScreensTestHelp {
    private ScreensTestHelp() {
    }

    /**
     * The screens are tested without the scan engine: its service is left unbindable, as
     * Robolectric would otherwise connect the scan client with a null binder.
     */
    static void withoutScanEngine(AppHost host) {
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, UltralightService.class));
    }
}
