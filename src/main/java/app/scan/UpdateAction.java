/*
 * Declares request kinds only, with no fields or behavior. Code that uses name() or ordinal()
 * changes if constants are renamed or reordered.
 */
package app.scan;

/**
 * The requests the app sends to the update server: activation, update check, licence acceptance,
 * promotion messages, software download, remote settings and the anti-theft reset.
 */
public enum UpdateAction {
    mmtActivate,
    mmtLongKeyActivate,
    mmtUpdate,
    mmtUpdateGetCCRCredentials,
    mmtActivateKeyAccept,
    mmtUpdateKeyAccept,
    mmtPromotionMessage,
    mmtSoftwareDownload,
    mmtRemoteSettingsDownload,
    mmtRemoteSettingsResponse,
    mmtAntitheftReset
}
