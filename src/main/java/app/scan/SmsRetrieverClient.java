/*
 * Serves as the base for SMS retriever clients. It builds one static Api descriptor from a name, a
 * client builder and a client key. Every instance hands that descriptor to GoogleApi together with
 * a status-exception converter. Subclasses supply startSmsRetriever.
 */
package app.scan;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

/**
 * Entry point for the SMS retriever API.
 */
public abstract class SmsRetrieverClient extends GoogleApi<Api.ApiOptions.NoOptions> {

    private static final Api.ClientKey<SmsRetrieverApiClient> CLIENT_KEY =
            new Api.ClientKey<SmsRetrieverApiClient>();
    private static final Api.AbstractClientBuilder<SmsRetrieverApiClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new SmsRetrieverClientBuilder();
    /**
     * This must stay after CLIENT_KEY and CLIENT_BUILDER, because static fields initialize in
     * textual order and moving it up would pass nulls.
     */
    private static final Api<Api.ApiOptions.NoOptions> API =
            new Api<Api.ApiOptions.NoOptions>("SmsRetriever.API",
                    CLIENT_BUILDER,
                    CLIENT_KEY);

    public SmsRetrieverClient(Context context) {
        // Null is passed for the API options, which fits the NoOptions type parameter.
        super(context, API, null, new StatusExceptionConverter());
    }

    public abstract Task<Void> startSmsRetriever();
}
