/*
 * Abstracts a reputation service: open a session with a key, query URLs through it, then close it.
 */
package com.telteno.ms.reputation.orsp;

import android.os.RemoteException;

public interface IOrspAdapter {
    long openSession(String key) throws RemoteException;

    void closeSession(long sessionId) throws RemoteException;

    int queryReputation(long sessionId, String url, OrspCallback callback) throws RemoteException;
}
