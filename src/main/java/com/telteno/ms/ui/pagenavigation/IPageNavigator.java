/*
 * Declares only the PageType enum of main-screen pages. Its order matters because the ordinals are
 * persisted and range-checked.
 */
package com.telteno.ms.ui.pagenavigation;

/**
 * Page navigation of the main screen.
 */
public interface IPageNavigator {

    /**
     * The pages of the main screen. Ordinals are stored (saved page, "pagetype" extra, view tags,
     * tracking), and MainActivity accepts a "pagetype" extra only from HOME to SETTINGS, so every
     * page must lie in that range and the order must stay fixed.
     */
    enum PageType {
        /**
         * HOME is ordinal 0, the lower bound of the accepted pagetype range.
         */
        HOME,
        ANTI_VIRUS,
        FINDER,
        APPLICATION_PRIVACY,
        PARENTAL_CONTROL,
        SAFE_BROWSER,
        SUBSCRIBE,
        STATISTICS,
        CROSS_PROMO,
        YOUNITED,
        BANKING_PROTECTION,
        UNINSTALL,
        ABOUT,
        SAFE_HOME,
        SETTINGS
    }
}
