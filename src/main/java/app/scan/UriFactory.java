/*
 * Builds content URIs for ScanContentProvider from the app's package name, so the authority
 * follows the installed package id and must match the provider's declared authority.
 */
package app.scan;

import android.content.Context;
import android.net.Uri;

/**
 * Content URIs of ScanContentProvider: content://&lt;package&gt;.ScanContentProvider/jobs (table
 * t1), /infections (t2) and /packages (t3). A row is addressed by appending its _id.
 */
public final class UriFactory {

    private UriFactory() {
    }

    static String getAuthority(Context context) {
        return context.getPackageName() + ".ScanContentProvider";
    }

    static Uri getItemUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/jobs");
    }

    static Uri getInfectionUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/infections");
    }

    static Uri getCacheUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/packages");
    }
}
