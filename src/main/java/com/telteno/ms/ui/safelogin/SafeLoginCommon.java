/*
 * Holds the two enums that the safe login screen and its view model share. The outer class only
 * groups them and has no members of its own.
 */
package com.telteno.ms.ui.safelogin;

/**
 * States shared by the safe login screen and its view model.
 */
final class SafeLoginCommon {

    /**
     * Private, so the holder is never instantiated and only its nested enums are used.
     */
    private SafeLoginCommon() {
    }

    /** What the login page is opened for. */
    enum SafeLoginState {
        STATE_LOGIN,
        STATE_SWITCH_USER,
        STATE_UPGRADE,
        STATE_UPGRADE_TO_GET_CCR_CREDENTIALS,
        STATE_SHOW_HOMEPAGE
    }

    /** What the screen shows: the progress ring, the page, or the error panel. */
    enum UiState {
        LOADING,
        LOADED,
        ERROR
    }
}
