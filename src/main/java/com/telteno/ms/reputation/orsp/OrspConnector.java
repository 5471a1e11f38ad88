/*
 * Binds to the lookup service and hands subclasses a ready adapter. bind() starts the service with
 * account extras and binds through the stored connection. The connection's callback builds an
 * OrspCaller and passes it to onConnected, or unbinds when no adapter matches. onDisconnected
 * reports loss of the service, and unbind() releases the same connection. OrspCategoryAdapter
 * copies a category's name and value for callers.
 */
package com.telteno.ms.reputation.orsp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.SpApiService;

import app.scan.OrspService;

/** Obtain connection to the selected network resource reputation service */
public abstract class OrspConnector {
    private final Context context;
    private final ServiceConnection connection;

    public OrspConnector() {
        connection = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder service) {
                IOrspAdapter remote = com.telteno.ms.reputation.orsp.OrspCaller.create(name, service);
                if (remote != null)
                    onConnected(remote);
                else {
                    name.getClassName();
                    unbind();
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                onDisconnected();
            }
        };
        context = MobileSecurityApplication.getInstance();

    }

    public final synchronized boolean bind() {
        Intent intent = new Intent(context, SpApiService.class);

        String[] doorman = context.getResources().getStringArray(com.telteno.ms.engine.R.array.fs_spapi_cloud);
        // Binding is refused unless the resource array holds exactly two entries, the user first
        // and the password second.
        if (doorman == null || doorman.length != 2)
            return false;
        intent.putExtra("INTENT_EXTRA_DOORMAN_URL", "https://tokens.service.example/v1/tokens");
        intent.putExtra("INTENT_EXTRA_USER", doorman[0]
        );
        intent.putExtra("INTENT_EXTRA_PASSWD", doorman[1]
        );

        String action = OrspService.class.getName();
        // The service is started before binding because bindService is called with flags 0,
        // without BIND_AUTO_CREATE, so the bind alone would not create it. The bind intent then
        // also carries OrspService's class name as its action.
        context.startService(intent);
        intent.setAction(action);
        return context.bindService(intent, connection, 0);
    }

    public final synchronized void unbind() {
        context.unbindService(connection);
    }

    public static final class OrspCategoryAdapter {
        public final String name;
        public final int value;

        OrspCategoryAdapter(OrspNrsCategory cat) {
            if (cat != null) {
                name = cat.name;
                value = cat.value;
            } else {
                name = null;
                // A null category yields a null name and the value -1.
                value = -1;
            }
        }
    }

    public abstract void onConnected(IOrspAdapter adapter);

    public abstract void onDisconnected();

}
