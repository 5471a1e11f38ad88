/*
 * Takes package broadcasts and drops those that have no package name or that name this app itself.
 * It hands a copy of each remaining intent to ApplicationControlService, with the package name
 * added as an extra.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * A BroadcastReceiver that forwards package broadcasts to {@link ApplicationControlService}.
 */
public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // For a data URI such as package:com.example.app, the scheme-specific part is
        // com.example.app.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName == null) {
            return;
        }
        
        // changes of this app's own package are ignored
        if (packageName.equals(context.getPackageName())) {
            return;
        }
        
        Context applicationContext = MobileSecurityApplication.getInstance();
        
        // Copying keeps the original action and data while the intent is retargeted explicitly at
        // the service.
        Intent i = new Intent(intent);
        ComponentName applicationControlServiceComponent = new ComponentName(
                applicationContext, ApplicationControlService.class);
        i.putExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME", packageName);
        
        i.setComponent(applicationControlServiceComponent);
        ApplicationControlService.start(applicationContext, i);
    }
}
