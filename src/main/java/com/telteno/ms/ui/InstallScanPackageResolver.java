/*
 * A Runnable that looks up an install session by its id and reports the session's package name, or
 * null, to its listener on whatever thread runs it.
 */
package com.telteno.ms.ui;

import android.content.pm.PackageInstaller;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Finds the package of an app being installed from the id of its install session and hands it to
 * the listener; an unknown session gives null.
 */
public class InstallScanPackageResolver implements Runnable {

    public interface Listener {
        void onPackageResolved(String packageName);
    }

    private final Listener listener;
    private final long installId;

    public InstallScanPackageResolver(Listener listener, long installId) {
        this.listener = listener;
        this.installId = installId;
    }

    @Override
    public void run() {
        // The package installer comes from the application object, so the resolver needs no
        // context of its own.
        PackageInstaller installer = MobileSecurityApplication.getInstance().getPackageManager().getPackageInstaller();
        // Session ids are ints, so the stored long is narrowed; the cast keeps only its low 32
        // bits.
        PackageInstaller.SessionInfo session = installer.getSessionInfo((int) installId);
        listener.onPackageResolved(session != null ? session.getAppPackageName() : null);
    }
}
