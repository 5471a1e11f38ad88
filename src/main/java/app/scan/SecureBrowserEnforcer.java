package app.scan;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.browser.BrowserActivity;
import com.telteno.ms.ui.toasts.FsmsToastSecureBrowserEnforcement;

import java.util.List;

/**
 * Sends any browser task to the app's own BrowserActivity.
 */
public final class SecureBrowserEnforcer implements TaskWatcher {
    List<ResolveInfo> browserActivities;
    final Context appContext;
    BroadcastReceiver packageReceiver;
    private boolean toastShown;
    private final String ownPackage;

    public SecureBrowserEnforcer(Context context) {
        toastShown = false;
        appContext = context.getApplicationContext();
        browserActivities = queryBrowsers(appContext);
        final SecureBrowserEnforcer self = this;
        // The browser list is queried again on every package install, replace or removal.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                synchronized (self.browserActivities) {
                    self.browserActivities = queryBrowsers(receiverContext);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        appContext.registerReceiver(packageReceiver, intentFilter);
        appContext.getSystemService(Context.ACTIVITY_SERVICE);
        this.ownPackage = appContext.getPackageName();
    }

    /**
     * Returns false for non-browsers. Activities of the Google search app under
     * "com.google.android.apps.gsa." count as browsers. For a browser, the method kills its
     * background processes, goes home, then opens BrowserActivity.
     */
    @Override
    public final boolean shouldAllow(TaskInfo taskInfo) {
        if(taskInfo.topActivity == null || !isBrowser(taskInfo.topActivity) &&
                (!(taskInfo.topActivity.getPackageName().equals("com.google.android.googlequicksearchbox") &&
                        taskInfo.topActivity.getClassName().startsWith("com.google.android.apps.gsa."))))
            return false;
        final Context ctx = appContext;
        String taskPackageName = taskInfo.topActivity.getPackageName();
        ((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE)).
                killBackgroundProcesses(taskPackageName);
        try {
            Intent homeIntent = new Intent("android.intent.action.MAIN");
            homeIntent.addCategory("android.intent.category.HOME");
            homeIntent.addFlags(346030080);
            ctx.startActivity(homeIntent);
        } catch (SecurityException emergencyException) {
        } catch (ActivityNotFoundException activityHomeException) {
        }

        Intent intent;
        if (taskInfo.intent == null) {
            intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
        } else {
            // The intent is copied, so the extra and flags do not alter the TaskInfo's intent.
            intent = new Intent(taskInfo.intent);
        }
        intent.putExtra("enforced", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The explicit component routes the original browsing intent to BrowserActivity, marked
        // with the "enforced" extra.
        intent.setComponent(new ComponentName(ctx, BrowserActivity.class));
        if (taskInfo.usedHomeButton) {
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException canceledException) {
                canceledException.printStackTrace();
            }
        }
        else {
            ctx.startActivity(intent);
        }

        // The toast shows once, until the own package is seen in front again.
        if (!toastShown) {
            new FsmsToastSecureBrowserEnforcement(appContext).show();
            toastShown = true;
        }
        return true;
    }

    @Override
    public final void onTaskChanged(ActivityInterceptionListener taskListener, TaskInfo taskInfo) {
        try {
            taskListener.onPackageLaunched(taskInfo.topActivity.getPackageName());
        } catch (RemoteException ex) {}
    }

    /**
     * Always null; this watcher keeps no foreground task.
     */
    @Override
    public final TaskInfo getForegroundTask(boolean update) {
        return null;
    }

    private boolean isBrowser(ComponentName comp) {
        if (comp == null) {
            return false;
        }
        // The own package is never a browser. Seeing it re-arms the toast.
        if (ownPackage.equals(comp.getPackageName())) {
            toastShown = false;
            return false;
        }
        synchronized (browserActivities) {
            for (final ResolveInfo item : browserActivities) {
                // Either the package or the class name alone is enough to match.
                boolean found = item.activityInfo.packageName.equals(comp.getPackageName()) ||
                        item.activityInfo.name.equals(comp.getClassName());
                if (found) {
                    Object[] values = {item.activityInfo.packageName,
                            item.activityInfo.name};
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists activities that can view a browsable http URL. From API 23, MATCH_ALL also returns
     * activities without the default category.
     */
    public static List<ResolveInfo> queryBrowsers(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(Uri.parse("http://www.site.example"));
        return context.getPackageManager().queryIntentActivities(intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
    }
}
