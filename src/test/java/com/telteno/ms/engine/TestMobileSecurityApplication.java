package com.telteno.ms.engine;

import com.google.firebase.FirebaseApp;

/**
 * The Application as Robolectric hosts it. A device runs the manifest's FirebaseInitProvider before
 * Application.onCreate; Robolectric runs no provider at start, so this does that provider's part first.
 */
public class TestMobileSecurityApplication extends MobileSecurityApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
