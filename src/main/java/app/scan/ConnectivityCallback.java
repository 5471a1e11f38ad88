/*
 * Records on its owning connectivity checker whether the current network is metered; only
 * capability changes update that state, while availability and loss just defer to the base
 * callback.
 */
package app.scan;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class ConnectivityCallback extends ConnectivityManager.NetworkCallback
{
    private ConnectionMonitor.ConnectivityChecker owner;

    ConnectivityCallback(ConnectionMonitor.ConnectivityChecker parent)
    {
        this.owner = parent;
    }

    @Override
    public final void onAvailable(Network network)
    {
        super.onAvailable(network);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
        super.onCapabilitiesChanged(network, networkCapabilities);

        synchronized (this)
        {
            // The network counts as metered whenever it lacks the NOT_METERED capability, and the
            // write is made under this callback's lock.
            this.owner.metered = (! networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        }
    }

    @Override
    public final void onLost(Network network)
    {
        super.onLost(network);
    }
}
