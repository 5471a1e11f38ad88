/*
 * Supplies the GmsClient base with what it needs to reach the SMS retriever service: the service
 * id, the start action, the interface descriptor, and a way to wrap the binder it receives.
 */
package app.scan;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Connection of the SMS retriever API to the SMS retriever service of Play services.
 */
final class SmsRetrieverApiClient extends GmsClient<IInterface> {
    /**
     * The same string serves two purposes: it looks up a same-process implementation in
     * createServiceInterface, and getServiceDescriptor reports it.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";

    SmsRetrieverApiClient(Context context, Looper looper, ClientSettings clientSettings,
                          GoogleApiClient.ConnectionCallbacks connectedListener,
                          GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // 126 is the service id of the SMS retriever API.
        super(context, looper, 126, clientSettings, connectedListener, connectionFailedListener);
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        // When the service object lives in this process, queryLocalInterface returns it directly
        // and no wrapper is needed.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local != null) {
            return local;
        }
        // Otherwise a minimal wrapper is returned that exposes only the raw binder, so callers
        // must transact on asBinder() themselves.
        return new IInterface() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START";
    }
}
