/*
 * Gives access to the client behind a wrapper, as an Api.AnyClient.
 */
package app.scan;

import com.google.android.gms.common.api.Api;

/**
 * A client that stands in for another one; SumEntry.ApiCall runs its call on the wrapped client.
 */
public interface ClientWrapper {
    Api.AnyClient getWrappedClient();
}
