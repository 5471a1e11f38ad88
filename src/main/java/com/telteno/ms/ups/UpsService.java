/*
 * Runs push-client registration as background work: it builds a client for the tenant's endpoint,
 * sends the stored push client id through upstream.syncAnalyticsId, and passes a callback that
 * tracks a returned analytics id and stores a returned profile name. When the response is neither
 * 200 nor 304 and the network type isn't Wi-Fi, UpsManager is subscribed to connectivity changes,
 * so registration is retried on a later change.
 */
package com.telteno.ms.ups;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.app.JobIntentService;

import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.HttpURLConnection;

import app.scan.ClientInfo;
import app.scan.ConnectivityObserver;
import app.scan.NetworkState;
import app.scan.NrsResponseParser;
import app.scan.ResponseCallback;

public class UpsService extends JobIntentService 
{
    public static final String ACTION_REGISTER_PNS_ID = "ups_register_pns_id";
    /**
     * JobIntentService requires the same job id for every piece of work enqueued for this class.
     */
    private static final int JOB_ID = 1004;

    static void enqueueRegistration(Context context, Intent work) 
    {
        enqueueWork(context, UpsService.class, JOB_ID, work);
    }
    
    @Override
    public final void onHandleWork(final Intent intent)
    {
        // Intents with any other action are ignored.
        if (ACTION_REGISTER_PNS_ID.equals(intent.getAction())) {
            ClientInfo client;
            try {
                // The same tenant id fills both the host label and the tenants path segment of the
                // base URL.
                client = new ClientInfo(
                        this,
                        String.format("https://%1$s.gw.api.example/ups/v1/tenants/%1$s/",
                                      ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.TENANT_ID)),
                        new CcrManager().getTokenClient(),
                        NrsResponseParser.buildUserAgent(this, "UPS/na"));
            } catch (NullPointerException e) {
                // A NullPointerException while building the client ends the job without adding the
                // connectivity listener, so this path leads to no retry.
                return;
            }
            
            String pnsID = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onAnalyticsId (String analyticsId) {
                    TrackingHelper.getInstance().trackEvent(45, analyticsId);
                }
                @Override
                public void onProfileName (String profileName) {
                    ApplicationSettings.isBatchEditing().storeValue(ApplicationSettings.Key.SAFE_PROFILE_NAME, profileName);
                }
            };
            
            final int httpResponseCode = client.upstream.syncAnalyticsId(pnsID, callback);
            
            // if registration failed, listen for connectivity changes
            if (HttpURLConnection.HTTP_OK != httpResponseCode &&
                HttpURLConnection.HTTP_NOT_MODIFIED != httpResponseCode) {
                // Both 200 and 304 count as success; a failure while on Wi-Fi schedules no retry.
                int networkType = NetworkState.getNetworkType(this);
                if (ConnectivityManager.TYPE_WIFI != networkType) {
                    // If no UpsManager exists yet, getInstance builds one, and its constructor
                    // makes a registration attempt of its own.
                    ConnectivityObserver.getInstance().addListener(UpsManager.getInstance());
                }
            }
        }
    }
}
