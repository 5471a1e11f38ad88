/*
 * Process-wide singleton built on the application instance. It creates the Wi-Fi profile
 * collaborators on first request and reuses them afterwards. getPrimaryStore wires a
 * WifiSettingsSync from the WifiConfigSource and the WeakListenerRegistry, so all callers share
 * one of each. Every accessor is synchronized, so concurrent first calls still create each object
 * once.
 */
package app.scan;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class SettingsProvider {
    private static SettingsProvider instance;
    private final Context context;
    private WifiProfile.SsidStore primaryStore;
    private WifiProfile.StateListener defaultStore;
    private WifiProfile.WifiSource secondaryStore;

    private SettingsProvider(final Context context) {
        this.context = context;
    }

    public static synchronized SettingsProvider getInstance() {
        if (SettingsProvider.instance == null) {
            SettingsProvider.instance = new SettingsProvider(MobileSecurityApplication.getInstance());
        }
        return SettingsProvider.instance;
    }

    public final synchronized WifiProfile.SsidStore getPrimaryStore() {
        if (this.primaryStore == null) {
            // Builds its dependencies first; calling the synchronized getters from here is allowed
            // because the monitor is reentrant.
            this.primaryStore = new WifiSettingsSync(this.context, this.getSecondaryStore(), this.getDefaultStore());
        }
        return this.primaryStore;
    }

    private synchronized WifiProfile.WifiSource getSecondaryStore() {
        if (this.secondaryStore == null) {
            this.secondaryStore = new WifiConfigSource(this.context);
        }
        return this.secondaryStore;
    }

    public final synchronized WifiProfile.StateListener getDefaultStore() {
        if (this.defaultStore == null) {
            this.defaultStore = new WeakListenerRegistry();
        }
        return this.defaultStore;
    }
}
