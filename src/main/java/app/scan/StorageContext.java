/*
 * Builds paths under the primary external storage directory. LICENCE_BYPASS_PATH is a static
 * constant, so it is computed once when the class loads and keeps the path of that moment.
 */
package app.scan;

import android.os.Environment;

import java.io.File;

/**
 * Where the activation looks for licence files on the device's storage.
 */
public final class StorageContext {

    /**
     * A licence file here is used before any configured activation type.
     */
    public static final String LICENCE_BYPASS_PATH = getExternalStoragePath() + File.separator + "safe_bypass_licence.xml";

    private StorageContext() {
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
