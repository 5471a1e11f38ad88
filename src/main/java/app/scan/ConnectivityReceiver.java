/*
 * Receives connectivity-change broadcasts and passes the current network type to every listener in
 * ConnectivityObserver, provided NetworkState has been started.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

public final class ConnectivityReceiver
        extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        NetworkState networkState = NetworkState.getInstance();
        // The broadcast is dropped unless NetworkState reports started.
        if (!networkState.isStarted()) {
            return;
        }
        ConnectivityObserver observer = ConnectivityObserver.getInstance();
        // The type is read once per broadcast, so every listener gets the same value.
        int networkType = NetworkState.getNetworkType(context);
        // Holding the observer's lock keeps addListener and removeListener from changing the list
        // while it is walked.
        synchronized (ConnectivityObserver.lock)
        {
            Iterator<ConnectivityObserver.ConnectivityListener> iterator = observer.listeners.iterator();
            while (iterator.hasNext())
            {
                ConnectivityObserver.ConnectivityListener listener = iterator.next();
                try
                {
                    listener.onConnectivityChanged(networkType);
                }
                catch (Exception exception)
                {
                    // a failing listener must not keep the others from being notified
                }
            }
        }
    }
}
