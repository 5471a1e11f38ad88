/*
 * Loads the always-allowed package names off the main thread as soon as the ViewModel is
 * constructed, sorts them by app label, and publishes them through appList. LoadTask holds only a
 * weak reference to the ViewModel, so if the ViewModel has already been collected when the work
 * finishes, the result is dropped.
 */
package com.telteno.ms.ui.familyrules;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.scan.ProtectionManager;

public class AlwaysAllowedAppsViewModel extends AndroidViewModel {
    public AlwaysAllowedAppsViewModel(Application application) {
        super(application);
        // The task starts in the constructor, so the list loads once per ViewModel instance. The
        // appList field initializer runs before this constructor body, so appList already exists
        // when the task posts its result.
        new LoadTask(this).execute();
    }

    final MutableLiveData<List<String>> appList = new MutableLiveData<List<String>>();

    static class LoadTask extends AsyncTask<Void, Void, List<String>> {
        private WeakReference<AlwaysAllowedAppsViewModel> modelRef;

        LoadTask(AlwaysAllowedAppsViewModel model) {
            modelRef = new WeakReference(model);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> apps = ProtectionManager.getInstance().getEngine().getAlwaysAllowedApps();
            final PackageManager packageManager = MobileSecurityApplication.getInstance().getPackageManager();
            // Apps are ordered by visible label, ignoring case, so "calendar" sorts before "Maps".
            // Both labels are looked up again on every comparison.
            Collections.sort(apps, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int result = 0;
                    try {
                        String label1 = labelOf(packageManager, lhs);
                        String label2 = labelOf(packageManager, rhs);
                        result = label1.compareToIgnoreCase(label2);
                    } catch(Exception e) {
                        // packages that cannot be resolved are ordered by their package name
                    }
                    return result;
                }
            });
            return apps;
        }

        /**
         * Any exception from the package or label lookup returns the package name instead, so the
         * comparator gets a string even for packages that are not installed.
         */
        private static String labelOf(PackageManager packageManager, String packageName) {
            try {
                PackageInfo info = packageManager.getPackageInfo(packageName, 0);
                return info.applicationInfo.loadLabel(packageManager).toString();
            } catch(Exception e) {
                return packageName;
            }
        }

        @Override
        protected void onPostExecute(List<String> list) {
            // onPostExecute runs on the main thread, which is where LiveData.setValue must be
            // called.
            AlwaysAllowedAppsViewModel model = modelRef.get();
            if (model != null) {
                model.appList.setValue(list);
            }
        }
    }
}
