/*
 * Triggers push-client registration by enqueuing UpsService work once its preconditions hold,
 * first while the singleton is built and again whenever one of four watched ApplicationSettings
 * keys changes. The settings listener stays registered for the instance's lifetime. The
 * connectivity listener is added by UpsService after a failed registration and removed here on the
 * first event of type 1, just before retrying.
 */
package com.telteno.ms.ups;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.ChangeListener;
import app.scan.ConnectivityObserver;

public class UpsManager implements ChangeListener, ConnectivityObserver.ConnectivityListener
{
    /**
     * Field initializers run before the constructor body, so context is already set when the
     * constructor's startRegistration call builds its intent.
     */
    private Context context = MobileSecurityApplication.getInstance();
    private static UpsManager instance = null;

    /**
     * Synchronized so that concurrent first calls build one instance; the first call also attempts
     * registration inside the constructor.
     */
    public static synchronized UpsManager getInstance()
    {
        if (instance == null) {
            instance = new UpsManager();
        }
        return instance;
    }
    
    private UpsManager()
    {
        // Registering before the first attempt means that if a gate in startRegistration returns
        // early, a later change to a watched key retries.
        ApplicationSettings.isBatchEditing().addListener(this);
        startRegistration();
    }

    /**
     * Enqueues only when CCR is configured, a non-empty push client id is stored and tenant-id
     * provisioning is not pending; every call that passes all three gates enqueues a job.
     */
    private void startRegistration()
    {
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        CcrManager ccrManager = new CcrManager();
        // do not register for push if ccr is not configured
        if (!ccrManager.configured)
            return;
        
        String pnsID = settings.getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
        if (TextUtils.isEmpty(pnsID))
            return;

        boolean tenantIdProvisioningNeeded = settings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED);
        if (tenantIdProvisioningNeeded)
            return;
        Intent intent = new Intent(context, UpsService.class);
        intent.setAction(UpsService.ACTION_REGISTER_PNS_ID);
        UpsService.enqueueRegistration(context, intent);
    }
    
    @Override
    public final void onChanged(Object changedKey)
    {
        ApplicationSettings.Key key = (ApplicationSettings.Key) changedKey;
        // start registration once CCR uuid or password, push client id or tenant provisioning flag is updated
        if ((key == ApplicationSettings.Key.CCR_CLIENT_UUID) ||
            (key == ApplicationSettings.Key.CCR_CLIENT_PASSWORD) ||
            (key == ApplicationSettings.Key.PUSH_CLIENT_ID) ||
            (key == ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
            startRegistration();
        }
    }

    @Override
    public final void onConnectivityChanged(int connectionType)
    {
        // Removing itself first keeps this to one retry per listener registration; if the retry
        // fails again, UpsService adds the listener back.
        if (1 == connectionType) {
            ConnectivityObserver.getInstance().removeListener(this);
            startRegistration();
        }
    }
}
