/*
 * Shows a toast naming an app and showing its icon, with type TOAST_SAFE_APP. show first checks
 * that the type is enabled. It then takes the package name straight from the arguments Bundle, or,
 * when the Bundle holds an install id, asks InstallScanPackageResolver, which answers through
 * onPackageResolved. On both paths packageName is set before the base show runs, because
 * createContentView reads it to look up the app's label and icon.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.InstallScanPackageResolver;

public class FsmsToastSafeApp extends FsmsToast implements InstallScanPackageResolver.Listener {

    private final Bundle arguments;
    /**
     * Null until show or onPackageResolved stores a non-empty name just before the base display.
     */
    private String packageName;

    public FsmsToastSafeApp(Bundle arguments) {
        super(FsmsToastType.TOAST_SAFE_APP);
        this.arguments = arguments;
    }

    @Override
    protected final View createContentView(Context context, ViewGroup parent) {
        // Get the app name (only) and icon.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // An unknown package throws NameNotFoundException, which leaves appInfo null; the
            // layout is then returned without the app name or icon.
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        View contents = LayoutInflater.from(context).inflate(R.layout.layout_fsms_toast_safe_app, parent, false);
        if (appInfo != null) {
            // Build the string with the app name
            ImageView icon = contents.findViewById(R.id.icon);
            TextView descriptionTextView = contents.findViewById(R.id.description);
            String description = context.getString(R.string.tp_safe_app_active_text, pm.getApplicationLabel(appInfo)
                .toString());
            descriptionTextView.setText(description);
            // Set the app icon
            icon.setImageDrawable(pm.getApplicationIcon(appInfo));
        }
        return contents;
    }

    @Override
    public final void show() {
        if (type.isEnabled()) {
            // -1 is the default when the Bundle stores no install id, and it selects the direct
            // package-name path below.
            long installId = arguments.getLong("kjd jshuady", -1);
            if (installId == -1) {
                // Without an install id the package name is passed directly
                String packageName = arguments.getString("lkfioufjs");
                if (!TextUtils.isEmpty(packageName)) {
                    this.packageName = packageName;
                    // super.show calls display(false), which checks isEnabled once more before
                    // building the toast.
                    super.show();
                }
            } else {
                // Resolve the package from the install id
                new InstallScanPackageResolver(this, installId).run();
            }
        }
    }

    /**
     * Called back by the resolver; a null or empty result shows no toast.
     */
    @Override
    public final void onPackageResolved(String resolvedPackage) {
        // Cache the package name for the content and toast
        if (!TextUtils.isEmpty(resolvedPackage)) {
            this.packageName = resolvedPackage;
            super.show();
        }
    }
}
