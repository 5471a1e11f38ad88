/*
 * A started service that shows the banking toast on request. startBankingToast sends an Intent
 * with the banking action, and onStartCommand builds and shows an FsmsToastBanking only for that
 * action.
 */
package com.telteno.ms.ui.toasts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class FsmsToastService extends Service {

    /**
     * Action for showing the banking toast
     */
    private static final String ACTION_SHOW_TOAST_BANKING = "com.telteno.ms.ui.toasts.TOAST_BANKING";

    /**
     * Binding is not supported
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handler for specific actions
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Object[] args = {intent, flags, startId};
        // Concatenating with an empty string turns a null intent or a null action into the text
        // "null", so equals below is never called on null.
        String action = "" + (intent != null ? intent.getAction() : null);
        if (action.equals(ACTION_SHOW_TOAST_BANKING)) {
            Context context = MobileSecurityApplication.getInstance();
            new FsmsToastBanking(context).show();
        }
        // With START_NOT_STICKY the system does not restart the service after killing it, so a
        // request that is lost shows no toast.
        return Service.START_NOT_STICKY;
    }


    /**
     * Starts this service to show the banking toast
     */
    public static void startBankingToast(Context context) {
        Intent intent = new Intent(context, FsmsToastService.class);
        intent.setAction(ACTION_SHOW_TOAST_BANKING);
        context.startService(intent);
    }

}
