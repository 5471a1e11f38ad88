/*
 * Immutable pair posted from RACJavaScriptInterface's worker thread to the observers of the icon
 * LiveData. Both fields are set once in the constructor.
 */
package com.telteno.ms.ui.safelogin;

/**
 * An application icon asked for by the remote app control page: the package and its icon as a
 * base64 PNG, or null when the package is not installed.
 */
final class AppIconResponseData {
    final String packageName;
    final String iconBase64;

    AppIconResponseData(String packageName, String iconBase64) {
        this.packageName = packageName;
        this.iconBase64 = iconBase64;
    }
}
