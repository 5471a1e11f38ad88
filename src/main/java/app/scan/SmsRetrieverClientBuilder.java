/*
 * Links the SMS retriever Api to its client type. buildClient creates an SmsRetrieverApiClient and
 * forwards the context, looper, client settings and both connection callbacks. The NoOptions
 * argument is not used.
 */
package app.scan;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Builds the client connection used by the SMS retriever API.
 */
final class SmsRetrieverClientBuilder extends Api.AbstractClientBuilder<SmsRetrieverApiClient, Api.ApiOptions.NoOptions> {
    /**
     * The constructor is package-private, so only classes in app.scan, such as
     * SmsRetrieverClient's static builder field, can create one.
     */
    SmsRetrieverClientBuilder(){}

    @Override
    public final SmsRetrieverApiClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                   Api.ApiOptions.NoOptions o, GoogleApiClient.ConnectionCallbacks connectedListener,
                                   GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        return new SmsRetrieverApiClient(context, looper, clientSettings,
                connectedListener, connectionFailedListener);
    }
}
