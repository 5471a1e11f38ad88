package app.scan;

/**
 * Declares no members of its own and only names ServiceApi.Callbacks within this package.
 */
public interface ApiClientCallbacks extends ServiceApi.Callbacks {}
