package app.scan;

import android.content.Context;

/**
 * Entry point for the SMS retriever API.
 */
public abstract class SmsRetrieverClient extends ApiClientBase<Object> {

    private static final ApiSpec.Key<SmsRetrieverApiClient> CLIENT_KEY =
            new ApiSpec.Key<SmsRetrieverApiClient>();
    private static final ApiSpec.ClientBuilder<SmsRetrieverApiClient, Object> CLIENT_BUILDER =
            new SmsRetrieverClientBuilder();
    /**
     * The name, builder and key are static, so every instance of this client shares them.
     */
    private static final ApiSpec<Object> API =
            new ApiSpec<Object>("SmsRetriever.API",
                    CLIENT_BUILDER,
                    CLIENT_KEY);

    public SmsRetrieverClient(Context context) {
        // No options are given; failed statuses are turned into exceptions by the converter.
        super(context, API, null, new StatusExceptionConverter());
    }

    public abstract PendingTask<Void> startSmsRetriever();
}
