/*
 * Classifies the device's network connection into a ConnectionState and decides whether network
 * work may go ahead. refreshConnectionState asks the shared NetworkChecker backend about Wi-Fi,
 * mobile and the active network. It then narrows the result by the device data-roaming setting and
 * by two UltralightSettings flags, and stores it in the public state field. isConnected and
 * beginCheck both refresh first, so each call updates state and writes a log line. The backend
 * keeps one ConnectivityManager callback registered from the first query until stopMonitoring
 * unregisters it, and the metered flag it holds is what isRestricted reads.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.provider.Settings;

public final class ConnectionMonitor
{
    /**
     * A single shared instance. The backend is created on the first getInstance call.
     */
    private static final ConnectionMonitor INSTANCE = new ConnectionMonitor();

    /**
     * Shared through the single INSTANCE. It is set before INSTANCE is first returned, so instance
     * methods always find it non-null.
     */
    private static ConnectionMonitor.NetworkChecker backend = null;

    /**
     * Read only through isChecking. beginCheck sets it; stopMonitoring and a denied permission
     * clear it.
     */
    private boolean checking = false;

    /**
     * Starts as UNKNOWN until the first refresh. refreshConnectionState is not synchronized
     * itself, but its synchronized callers beginCheck and isConnected hold this monitor while it
     * runs.
     */
    public ConnectionMonitor.ConnectionState state = ConnectionState.UNKNOWN;

    /**
     * Synchronized on the class, so two first calls can't create two backends.
     */
    public static final synchronized ConnectionMonitor getInstance()
    {
        if (backend == null)
        {
            backend = new ConnectivityChecker();
        }
        return INSTANCE;
    }

    /**
     * The platform queries refreshConnectionState relies on. connType is a ConnectivityManager
     * TYPE_ value, or -100 for the active network.
     */
    public interface NetworkChecker
    {
        boolean isDataRoamingEnabled(Context context);

        boolean isConnected(Context context, int connType);

        boolean isRoaming(Context context, int connType);

        void unregister();

        boolean isMeteredCached(Context context);
    }

    @SuppressLint({"MissingPermission"})
    private synchronized boolean isRestricted(Context context)
    {
        // Returns the value cached from network callbacks, not a fresh query.
        return backend.isMeteredCached(context);
    }

    /**
     * Connectivity checks backed by ConnectivityManager.
     */
    public static final class ConnectivityChecker implements ConnectionMonitor.NetworkChecker
    {
        /**
         * Set by ensureCallback when the callback is registered; null means none is registered.
         */
        private ConnectivityManager.NetworkCallback callback;
        private ConnectivityManager    connectivityManager = null;
        /**
         * Starts true, so until the first capabilities callback arrives the network counts as
         * restricted.
         */
        boolean metered = true;

        protected ConnectivityChecker() {}

        private void ensureCallback(Context context)
        {
            // The manager and callback are created on first use. The callback is registered once,
            // for all networks, and stays registered until unregister.
            if (this.connectivityManager == null)
            {
                this.connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            }
            if (this.callback == null)
            {
                this.callback = new ConnectivityCallback(this);
                this.connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), this.callback);
            }
        }

        @Override
        public final boolean isDataRoamingEnabled(Context context)
        {
            boolean roamingEnabled = false;
            try
            {
                // Only the value 1 counts as enabled. A missing setting or a runtime error gives
                // false.
                if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING) == 1)
                {
                    roamingEnabled = true;
                }
            }
            catch (Settings.SettingNotFoundException | RuntimeException ex) { }
            return roamingEnabled;
        }

        @Override
        public final boolean isConnected(Context context, int connType)
        {
            // Any connectivity query registers the callback, so metered tracking starts with the
            // first query of any kind.
            ensureCallback(context);

            // -100 selects the active network.
            NetworkInfo nwInfo;
            if (connType != -100)
            {
                // getNetworkInfo returns null when the device has no network of that type.
                nwInfo = this.connectivityManager.getNetworkInfo(connType);
            }
            else
            {
                nwInfo = this.connectivityManager.getActiveNetworkInfo();
            }
            // Null info means no such network, which counts as not connected.
            return (nwInfo != null) && nwInfo.isConnected();
        }

        @Override
        public final boolean isRoaming(Context context, int connType)
        {
            ensureCallback(context);

            // -100 selects the active network.
            NetworkInfo nwInfo;
            if (connType != -100)
            {
                nwInfo = this.connectivityManager.getNetworkInfo(connType);
            }
            else
            {
                nwInfo = this.connectivityManager.getActiveNetworkInfo();
            }
            // Null info counts as not roaming.
            return (nwInfo != null) && nwInfo.isRoaming();
        }

        @Override
        public final boolean isMeteredCached(Context context)
        {
            ensureCallback(context);
            synchronized (this)
            {
                return this.metered;
            }
        }

        @Override
        public final void unregister()
        {
            // Does nothing when nothing is registered. An IllegalArgumentException, raised for a
            // callback the manager doesn't know, leaves callback set.
            if ((this.connectivityManager != null) && (this.callback != null))
            {
                try
                {
                    this.connectivityManager.unregisterNetworkCallback(this.callback);
                    // The callback is cleared only when unregistration succeeds. A later query
                    // then registers a new one.
                    this.callback = null;
                }
                catch (IllegalArgumentException ignore) { }
            }
        }
    }

    /**
     * Refreshes the current connection state.
     *
     * @param context Application context
     *
     * @return true if the state changed, otherwise false
     */
    @SuppressLint("MissingPermission")
    public final boolean refreshConnectionState(Context context)
    {
        // Kept to report whether the state changed and for the log line.
        ConnectionState prevState = state;

        // PERMISSION_DENIED is sticky: once reached, no refresh happens and the method reports no
        // change.
        if (prevState == ConnectionState.PERMISSION_DENIED)
        {
            return false;
        }

        try
        {
            // The order of these checks sets the priority: Wi-Fi first, then mobile, then any
            // other active network.
            if (backend.isConnected(context, ConnectivityManager.TYPE_WIFI))
            {
                state = ConnectionState.WIFI_AVAILABLE;
            }
            else if (backend.isConnected(context, ConnectivityManager.TYPE_MOBILE))
            {
                if (backend.isRoaming(context, ConnectivityManager.TYPE_MOBILE))
                {
                    state = ConnectionState.MOBILEDATA_ROAMING;
                }
                else
                {
                    state = ConnectionState.MOBILEDATA_AVAILABLE;
                }
            }
            else if (backend.isConnected(context, -100))
            {
                if (backend.isRoaming(context, -100))
                {
                    state = ConnectionState.OTHER_CONNECTION_ROAMING;
                }
                else
                {
                    state = ConnectionState.OTHER_CONNECTION_AVAILABLE;
                }
            }
            else
            {
                state = ConnectionState.NO_CONNECTIVITY;
            }
        }
        catch (SecurityException e)
        {
            // Any SecurityException from the checker, such as one for a missing network-state
            // permission, ends here. The early return above then keeps this state on every later
            // refresh.
            state = ConnectionState.PERMISSION_DENIED;
        }

        // No roaming state survives this step. It becomes the matching AVAILABLE state if device
        // data roaming is on, otherwise NO_CONNECTIVITY.
        if ((state == ConnectionState.MOBILEDATA_ROAMING) || (state == ConnectionState.OTHER_CONNECTION_ROAMING))
        {
            // Check whether data roaming is currently enabled on the device.
            boolean nwRoamingEnabled = backend.isDataRoamingEnabled(context);
            // Example: Wi-Fi is down, mobile is up and roaming, and DATA_ROAMING is 1, so the
            // state becomes MOBILEDATA_AVAILABLE. If ULSETT_a3 is false, the next step then turns
            // it into NO_CONNECTIVITY.
            if (! nwRoamingEnabled)
            {
                state = ConnectionState.NO_CONNECTIVITY;
            }
            else
            {
                if (state == ConnectionState.MOBILEDATA_ROAMING)
                {
                    state = ConnectionState.MOBILEDATA_AVAILABLE;
                }
                else if (state == ConnectionState.OTHER_CONNECTION_ROAMING)
                {
                    state = ConnectionState.OTHER_CONNECTION_AVAILABLE;
                }
            }
        }

        // This runs after the roaming step, so allowed roaming mobile data also needs ULSETT_a3.
        if (state == ConnectionState.MOBILEDATA_AVAILABLE)
        {
            // Check whether use of mobile data is enabled.
            UltralightSettings settings = UltralightSettings.getInstance();
            boolean useMobileData = settings.getBoolean("ULSETT_a3");
            if (! useMobileData)
            {
                state = ConnectionState.NO_CONNECTIVITY;
            }
        }

        // Metered networks count as no connectivity unless the setting allows them.
        if (! UltralightSettings.getInstance().getBoolean("ULSETT_a14"))
        {
            // This may overwrite any state, including WIFI_AVAILABLE and PERMISSION_DENIED.
            if (isRestricted(context))
            {
                // metered starts true, so until the first capabilities callback arrives, every
                // refresh with ULSETT_a14 false ends as NO_CONNECTIVITY, even on Wi-Fi.
                state = ConnectionState.NO_CONNECTIVITY;
            }
        }

        // States are logged by ordinal, so reordering ConnectionState changes what the log shows.
        String message = "nsm: " + state.ordinal() + " " + prevState.ordinal();
        if (message != null)
        {
            AppLog.info("Ultralight", message);
        }

        // Only the first and final states are compared. A refresh whose intermediate steps change
        // state but end where it began returns false.
        return prevState != state;
    }

    /**
     * Begin the network state check.
     *
     * @param context Application context
     */
    public final synchronized void beginCheck(Context context)
    {
        this.checking = true;
        // The changed flag is ignored here; the call only brings state up to date.
        refreshConnectionState(context);
        // Checking is switched off when permission is denied.
        if (state == ConnectionState.PERMISSION_DENIED)
        {
            this.checking = false;
        }
    }

    /**
     * Returns whether there is an active network connection.
     *
     * @param context Application context
     *
     * @return true if network connection active, otherwise false
     */
    public final synchronized boolean isConnected(Context context)
    {
        boolean connected = false;

        // Each call refreshes, so isConnected also updates state and writes a log line.
        refreshConnectionState(context);

        // Without permission the connection is assumed present, so callers still attempt network
        // work.
        if (state == ConnectionState.PERMISSION_DENIED)
        {
            connected = true;
        }
        else
        {
            // After a refresh, state is never UNKNOWN or a roaming state, so NO_CONNECTIVITY is
            // the only state that gives false.
            switch (state)
            {
                case MOBILEDATA_AVAILABLE:
                case OTHER_CONNECTION_AVAILABLE:
                case WIFI_AVAILABLE:
                    connected = true;
                    break;
                default: break;
            }
        }
        return connected;
    }

    /**
     * End detection, disable network state check.
     */
    public final synchronized void stopMonitoring()
    {
        this.checking = false;
        // After unregistering, the next connectivity query registers the callback again.
        backend.unregister();
    }

    /**
     * Indicates whether network state checking is active.
     *
     * @return true if checking, otherwise false
     */
    public final synchronized boolean isChecking()
    {
        return this.checking;
    }

    /**
     * enum representing the current state of connectivity.
     */
    public enum ConnectionState
    {
        /**
         * Ordinals appear in log messages, so keep this order.
         */
        UNKNOWN,
        NO_CONNECTIVITY,
        WIFI_AVAILABLE,
        MOBILEDATA_AVAILABLE,
        OTHER_CONNECTION_AVAILABLE,
        PERMISSION_DENIED,
        /**
         * The two ROAMING values exist only inside refreshConnectionState, which always rewrites
         * them before it returns.
         */
        MOBILEDATA_ROAMING,
        OTHER_CONNECTION_ROAMING
    }
}
