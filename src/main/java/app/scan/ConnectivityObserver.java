/*
 * Keeps a shared list of connectivity listeners and registers a connectivity-change receiver with
 * the application context only while that list is non-empty. addListener registers the receiver
 * for the first listener and removeListener unregisters it when the last one leaves;
 * ConnectivityReceiver then walks the same list. Every list access here and in the receiver holds
 * the static lock, so other threads cannot change the list during dispatch.
 */
package app.scan;

import android.content.Context;
import android.content.IntentFilter;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.LinkedList;

public final class ConnectivityObserver
{
    /**
     * Shared with ConnectivityReceiver, which holds it while notifying; it also guards creation of
     * the singleton.
     */
    static Object lock = new Object();
    private static ConnectivityObserver instance;
    LinkedList<ConnectivityListener> listeners;
    ConnectivityReceiver receiver;

    public ConnectivityObserver()
    {
        this.listeners = new LinkedList<ConnectivityListener>();
    }

    public static ConnectivityObserver getInstance()
    {
        synchronized (lock)
        {
            if (instance == null) {
                instance = new ConnectivityObserver();
            }
        }
        return instance;
    }

    public final boolean addListener(ConnectivityListener listener)
    {
        boolean added;
        synchronized (lock)
        {
            // A null or duplicate listener returns false without touching the receiver, so adding
            // the same listener twice leaves one entry.
            if ((listener == null) || (this.listeners == null) || (this.listeners.contains(listener)))
            {
                return false;
            }
            // the receiver is registered only while someone listens
            if (this.receiver == null)
            {
                this.receiver = new ConnectivityReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                Context context = MobileSecurityApplication.getInstance();
                context.registerReceiver(this.receiver, filter);
            }
            added = this.listeners.add(listener);
        }
        return added;
    }

    public final boolean removeListener(ConnectivityListener listener)
    {
        boolean removed;
        synchronized (lock)
        {
            if ((listener == null) || (this.listeners == null))
            {
                return false;
            }
            // Even when remove returns false, an empty list still unregisters a receiver that is
            // registered.
            removed = this.listeners.remove(listener);
            if ((this.listeners.size() == 0) && (this.receiver != null))
            {
                Context context = MobileSecurityApplication.getInstance();
                context.unregisterReceiver(this.receiver);
                this.receiver = null;
            }
        }
        return removed;
    }

    public abstract interface ConnectivityListener
    {
        public abstract void onConnectivityChanged(int networkType);
    }
}
