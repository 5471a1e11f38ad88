/*
 * Watches connectivity broadcasts and tells registered listeners when the connected flag or the
 * active link properties change. The constructor registers the receiver with the given context, so
 * creating an instance starts delivery. onReceive compares the current state with the values saved
 * from the previous broadcast. While holding the listeners' lock, it calls each listener with the
 * connected flag, a transport label and the carrier name. Link properties are compared through
 * their own equals, and any lookup failure is logged and counts as null or unequal.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class UpstreamBroadcastReceiver extends BroadcastReceiver {
    /**
     * Called on the broadcast thread with the current connected flag, "WIFI", a mobile subtype
     * name or null, and the carrier name.
     */
    abstract static class ConnectivityListener {
        public abstract void onConnectivityChanged(
                boolean isConnected,
                String networkType,
                String operatorName);
    }

    /**
     * Wrapped with synchronizedList so other threads can add listeners. onReceive locks the list
     * while iterating, as that wrapper requires.
     */
    final List<ConnectivityListener> listeners;

    final ConnectivityManager connectivityManager;

    private final TelephonyManager telephonyManager;

    /**
     * Null until the first broadcast, so the first broadcast always counts as a change.
     */
    private Boolean lastConnected;

    /**
     * Link properties seen on the previous broadcast, compared with the current ones to detect a
     * change.
     */
    private Object lastLinkProperties;

    public UpstreamBroadcastReceiver(Context context) {
        this.listeners = Collections.synchronizedList(
                new LinkedList<ConnectivityListener>());
        this.lastConnected = null;
        this.connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        this.telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        context.registerReceiver(
                this,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null ? networkInfo.isConnected() : false;
            boolean didConnChange = this.lastConnected == null
                    || this.lastConnected.booleanValue() != isConnected;
            this.lastConnected = Boolean.valueOf(isConnected);
            Object linkProperties = getActiveLinkProperties();
            // If the reflective lookup fails on every broadcast, both values are null and compare
            // equal, so only the connected flag can trigger notifications.
            boolean didLinkPropertiesChange = !linkPropertiesEqual(this.lastLinkProperties, linkProperties);
            if (didConnChange || didLinkPropertiesChange) {
                synchronized (this.listeners) {
                    Iterator<ConnectivityListener> iterator = this.listeners.iterator();
                    while (iterator.hasNext()) {
                        ConnectivityListener listener = iterator.next();
                        // lastConnected was set to the current value before this loop, so despite
                        // the local name, listeners receive the new state.
                        boolean wasConnected = ((Boolean)this.lastConnected).booleanValue();
                        NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
                        String transportType = null;
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                            // Type 1 is ConnectivityManager.TYPE_WIFI and type 0 is TYPE_MOBILE,
                            // which reports the subtype name. Any other type, or no connecting
                            // network, leaves null.
                            if (activeNetworkInfo.getType() == 1) {
                                transportType = "WIFI";
                            } else if (activeNetworkInfo.getType() == 0) {
                                transportType = activeNetworkInfo.getSubtypeName();
                            }
                        }
                        // Read again for each listener rather than once per broadcast.
                        String networkOperator = this.telephonyManager.getNetworkOperatorName();
                        listener.onConnectivityChanged(wasConnected, transportType, networkOperator);
                    }
                }
            }
            this.lastConnected = Boolean.valueOf(isConnected);
            // Saved only after notifying, so the next broadcast compares against this one.
            this.lastLinkProperties = linkProperties;
        }
    }

    // Hidden ConnectivityManager API, reached through reflection
    private Object getActiveLinkProperties() {
        try {
            // Looked up by name with no parameters. A missing method or a failed call returns
            // null.
            Method getActiveLinkProperties = this.connectivityManager.getClass().getMethod("getActiveLinkProperties", new Class[0]);
            return getActiveLinkProperties.invoke(this.connectivityManager, new Object[0]);
        } catch (Exception ex) {
            UpstreamLog.logError("Upstream.UpstreamBroadcastReceiver", ex.toString());
            UpstreamLog.logError("Upstream.UpstreamBroadcastReceiver", Log.getStackTraceString(ex));
            return null;
        }
    }

    private static boolean linkPropertiesEqual(Object lp1, Object lp2) {
        // Both null counts as equal and returns true, and exactly one null returns false.
        // Otherwise the first object's equals decides, and a reflection failure returns false.
        if (lp1 != null || lp2 != null)
            if (lp1 == null || lp2 == null) {
                return false;
            } else {
                try {
                    Method equalsRef = lp1.getClass().getMethod("equals", new Class[] { Object.class });
                    return ((Boolean)equalsRef.invoke(lp1, new Object[] { lp2 })).booleanValue();
                } catch (Exception ex) {
                    UpstreamLog.logError("Upstream.UpstreamBroadcastReceiver", ex.toString());
                    UpstreamLog.logError("Upstream.UpstreamBroadcastReceiver", Log.getStackTraceString(ex));
                    return false;
                }
            }
        return true;
    }
}
