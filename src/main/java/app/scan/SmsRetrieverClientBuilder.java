package app.scan;

import android.content.Context;
import android.os.Looper;

/**
 * Builds the client connection used by the SMS retriever API.
 */
final class SmsRetrieverClientBuilder extends ApiSpec.ClientBuilder<SmsRetrieverApiClient, Object> {
    SmsRetrieverClientBuilder(){}

    @Override
    public final ApiSpec.Connection buildClient(Context context, Looper looper, ClientConfig clientSettings,
                                   Object o, ServiceClient.ConnectedListener connectedListener,
                                   ServiceClient.ConnectionFailedListener connectionFailedListener) {
        // The options object is not passed on; the client receives only the context, looper,
        // settings and the two listeners.
        return new SmsRetrieverApiClient(context, looper, clientSettings,
                connectedListener, connectionFailedListener);
    }
}
