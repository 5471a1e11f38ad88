/*
 * Android service whose lifetime drives the WebReputationManager: created and started in onCreate,
 * refreshed on each start command, stopped in onDestroy, and returned from onBind as the binder.
 */
package com.telteno.ms.reputation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WebReputationService extends Service {

    private WebReputationManager reputationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        reputationManager = new WebReputationManager(getApplicationContext());
        reputationManager.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reputationManager.scheduleRefresh();
        if(intent != null && intent.getAction() != null && intent.getAction().equals("action_update_imsi_state")) {
            reputationManager.allowUpdates = true;
        }
        // Returns 1, Service.START_STICKY, so the system recreates the service after killing it.
        return 1;
    }

    @Override
    public void onDestroy() {
        reputationManager.stop();
        reputationManager = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return reputationManager;
    }


}
