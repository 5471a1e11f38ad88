package com.telteno.ms;

/** Set-up shared by the screen tests. */
final class ScreensTestHelp {
    private ScreensTestHelp() {
    }

    /** Pauses and destroys the open screens, as leaving the app does, so that the next test starts clean. */
    static void closeAll(AppHost host) {
        for (int i = 0; i < 10 && host.current() != null; i++) {
            host.current().finish();
            host.settle();
        }
    }
}
