/*
 * Adapts the bound lookup service to IOrspAdapter. Sessions map onto the remote token calls, and
 * each query wraps its callback in a fresh binder stub.
 */
package com.telteno.ms.reputation.orsp;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.spapi.SpApiService;

import app.scan.OrspService;

/** Communicates with chosen connection service - spAPI ORSP part */
class OrspCaller implements IOrspAdapter {
    private final OrspService remote;

    /**
     * Returns an adapter only when the connected component's class name equals the spApi service
     * class name. Any other name, or a null name, gives null, and the connector answers that by
     * unbinding.
     */
    static IOrspAdapter create(ComponentName name, IBinder service) {
        String sname = name.getClassName();
        if (sname == null)
            return null;

        if (sname.equals(SpApiService.class.getName())) {
            return new OrspCaller(OrspService.LookupStub.asInterface(service));
        }
        return null;
    }

    private OrspCaller(OrspService orsp) {
        remote = orsp;
    }

    @Override
    public final long openSession(String key) throws RemoteException {
        return remote.resetToken(key);
    }

    @Override
    public final void closeSession(long cookie) throws RemoteException {
        remote.resetToken(cookie);
    }

    @Override
    public final int queryReputation(long session, String string, OrspCallback callback)
            throws RemoteException {
        // A new response stub is created for every query, so each result reaches the callback
        // passed with that query.
        return remote.enqueueLookup(session, string, 5000, false, callback.new LightOrspResponseCallback());
    }
}
