package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

public final class ConnectivityReceiver
        extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context paramContext, Intent paramIntent)
    {
        NetworkState localNetworkState = NetworkState.getInstance();
        // The broadcast is dropped unless NetworkState reports started.
        if (!localNetworkState.isStarted()) {
            return;
        }
        ConnectivityObserver localObserver = ConnectivityObserver.getInstance();
        // The network type is read once and passed unchanged to every listener.
        int i = NetworkState.getNetworkType(paramContext);
        // Listeners must not call addListener or removeListener inside the callback. The lock is
        // reentrant, so the list would change under the iterator, and next() is outside the try.
        synchronized (ConnectivityObserver.lock)
        {
            Iterator<ConnectivityObserver.ConnectivityListener> localIterator = localObserver.listeners.iterator();
            while (localIterator.hasNext())
            {
                ConnectivityObserver.ConnectivityListener localConnectivityListener = localIterator.next();
                try
                {
                    localConnectivityListener.onConnectivityChanged(i);
                }
                catch (Exception exception)
                {
                    // a failing listener must not keep the others from being notified
                }
            }
        }
    }
}
