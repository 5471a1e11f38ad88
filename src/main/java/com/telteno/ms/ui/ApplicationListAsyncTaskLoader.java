/*
 * Builds, in the background, a label-sorted list of the installed packages that the engine
 * returns, each item with its icon and label. The result is cached, and the cache is delivered
 * again on every later start. The list is built again when the loader is flagged as changed, or
 * when the locale, UI mode, screen layout or density changes. Two engine listeners raise that
 * flag: the access-mode state turning on, and the TIME_LIMITS_ENABLED setting changing. Both
 * listeners are added on the first start and removed in onReset.
 */
package com.telteno.ms.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.loader.content.AsyncTaskLoader;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.scan.ChangeListener;
import app.scan.ProtectionManager;
import app.scan.Setting;
import app.scan.SettingsStore;
import app.scan.StateChangeListener;

/**
 * Helper for loading a list of installed applications.
 */
public class ApplicationListAsyncTaskLoader extends AsyncTaskLoader<List<IconCheckBoxListAdapter.AppControlListItem>> {

    public ApplicationListAsyncTaskLoader(final Context context) {
        super(context);

        packageManager = this.getContext().getPackageManager();
    }

    @Override
    public void deliverResult(List<IconCheckBoxListAdapter.AppControlListItem> listItems) {
        isReset();
        // Caching here lets onStartLoading hand the list back at once, without reloading.
        items = listItems;
        // Results that arrive while stopped are kept but not passed on; the next start delivers
        // them from the cache.
        if (isStarted()) {
            super.deliverResult(listItems);
        }
    }

    @Override
    public List<IconCheckBoxListAdapter.AppControlListItem> loadInBackground() {
        return loadAppList();
    }

    @Override
    public void onCanceled(List<IconCheckBoxListAdapter.AppControlListItem> items) {
        super.onCanceled(items);
    }

    @Override
    public void onStartLoading() {
        if (items != null) {
            deliverResult(items);
        }
        // A non-null accessModeListener marks both listeners as registered, so repeated starts do
        // not add them twice.
        if (accessModeListener == null) {
            accessModeListener = new ApplicationAccessModeSettingsChangedListener();
            final SettingsStore engine = ProtectionManager.getInstance().getEngine();
            engine.addListener(accessModeListener);
            engine.addChangeListener(settingsObserver);
        }

        boolean configChange = false;

        final InterestingConfigChanges configChanges = this.configChanges;
        final Resources resources = getContext().getResources();
        // updateFrom copies the current configuration into the stored one and returns a bitmask of
        // the fields that differed. Only the locale, UI mode and screen layout bits trigger a
        // reload.
        int config = configChanges.config.updateFrom(resources.getConfiguration());
        int density = resources.getDisplayMetrics().densityDpi;

        // The stored density starts at 0, so the first start always counts as a configuration
        // change.
        if ((configChanges.density != density) || ((config & (ActivityInfo.CONFIG_LOCALE
                | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0)) {

            configChanges.density = resources.getDisplayMetrics().densityDpi;
            configChange = true;
        }

        // takeContentChanged also consumes a change reported while the loader was stopped, so that
        // change causes a reload on the next start.
        if (takeContentChanged() || items == null || configChange) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        // Clears the cache and removes both engine listeners, so a later start registers them
        // again and loads from scratch.
        super.onReset();
        onStopLoading();
        if (items != null) {
            items = null;
        }

        if (accessModeListener != null) {
            final SettingsStore engine = ProtectionManager.getInstance().getEngine();
            engine.removeListener(accessModeListener);
            accessModeListener = null;
            engine.removeChangeListener(settingsObserver);
        }
    }

    private final ChangeListener<Setting> settingsObserver = value -> {
        Setting settingId = value;
        // Of all settings, only this one makes the list stale.
        if (settingId == Setting.TIME_LIMITS_ENABLED) {
            onContentChanged();
        }
    };

    private ApplicationAccessModeSettingsChangedListener accessModeListener;

    private PackageManager packageManager;

    private InterestingConfigChanges configChanges = new InterestingConfigChanges();

    private List<IconCheckBoxListAdapter.AppControlListItem> items;

    private List<IconCheckBoxListAdapter.AppControlListItem> loadAppList() {
        final List<PackageInfo> apps = ProtectionManager.getInstance().getEngine().getInstalledPackages();
        final String ownpPackageName = MobileSecurityApplication.getInstance().getPackageName();

        final List<IconCheckBoxListAdapter.AppControlListItem> list = new ArrayList<>(apps.size());
        for (final PackageInfo info : apps) {
            // The label and icon come from the application entry and are resolved through the
            // package manager.
            String label = info.applicationInfo.loadLabel(this.packageManager).toString();
            Drawable icon = info.applicationInfo.loadIcon(this.packageManager);

            String activity = null;
            // For this app's own package, the item shows the browser activity's label and icon and
            // records that activity's class name. If the lookup fails, the item keeps the
            // application label and icon, and the activity stays null.
            if (ownpPackageName.equals(info.packageName)) {
                final ComponentName c = new ComponentName(MobileSecurityApplication.getInstance(), BrowserActivity.class);
                try {
                    final PackageItemInfo itemInfo = this.packageManager.getActivityInfo(c, PackageManager.MATCH_DEFAULT_ONLY);
                    icon = itemInfo.loadIcon(this.packageManager);
                    label = itemInfo.loadLabel(this.packageManager).toString();
                    activity = BrowserActivity.class.getName();
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }

            final IconCheckBoxListAdapter.AppControlListItem item =
                    new IconCheckBoxListAdapter.AppControlListItem(info.applicationInfo.packageName, activity, icon, label);
            list.add(item);
        }
        // Sorting happens on the loader thread, before the list is published.
        Collections.sort(list, labelComparator);

        items = list;

        return items;
    }

    /**
     * A Collator compares labels by the rules of the default locale rather than by raw character
     * codes, so labels are ordered the way that locale expects. One static instance serves every
     * loader.
     */
    private static Comparator<IconCheckBoxListAdapter.ListItem> labelComparator = new Comparator<IconCheckBoxListAdapter.ListItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(final IconCheckBoxListAdapter.ListItem object1, final IconCheckBoxListAdapter.ListItem object2) {
            return this.collator.compare(object1.label, object2.label);
        }
    };

    /**
     * Remembers the last seen configuration and density, so onStartLoading can tell which changes
     * happened since the previous start.
     */
    public static class InterestingConfigChanges {
        final Configuration config = new Configuration();
        int density;
    }

    final class ApplicationAccessModeSettingsChangedListener implements StateChangeListener {
        private ApplicationListAsyncTaskLoader outer = ApplicationListAsyncTaskLoader.this;

        @Override
        public final void onStateChanged(boolean enabled) {
            // Disabling the access mode leaves the current list in place; only enabling it
            // triggers a reload.
            if (enabled) {
                outer.onContentChanged();
            }
        }
    }
}
