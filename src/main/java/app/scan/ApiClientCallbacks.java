package app.scan;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Declares no members of its own and only names GoogleApiClient.ConnectionCallbacks within this package.
 */
public interface ApiClientCallbacks extends GoogleApiClient.ConnectionCallbacks {}
