/*
 * A single, lazily created FileObserver on the Downloads directory. setEnabled starts or stops
 * watching only when the flag changes, and each event sends the file's full path to
 * ProtectionManager's feature controller.
 */
package app.scan;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;

/**
 * Scans each file that lands in the public Downloads folder while the download scan trigger is
 * on: a file written and closed there, or moved into it, is handed to the scan service.
 */
public final class DownloadScanner extends FileObserver {
    private static DownloadScanner instance;
    private final File folder;
    private boolean enabled;

    private DownloadScanner(File folder) {
        // Watching only CLOSE_WRITE and MOVED_TO means a file is reported once it is complete, not
        // while it is still being written.
        super(folder.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.folder = folder;
    }

    public static synchronized DownloadScanner getInstance() {
        if (instance == null) {
            instance = new DownloadScanner(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        }
        return instance;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            startWatching();
        } else if (!enabled && this.enabled) {
            stopWatching();
        }
        this.enabled = enabled;
    }

    @Override
    public void onEvent(int event, String path) {
        ScanServiceClient client = ProtectionManager.getInstance().featureController;
        if (path != null && client != null) {
            // The event path is relative to the watched folder, so it is joined to folder. An
            // event is dropped while the feature controller is null.
            client.isPathClean(new File(folder, path).getPath());
        }
    }
}
