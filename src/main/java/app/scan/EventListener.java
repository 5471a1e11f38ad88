/*
 * Five callbacks that each take an integer result; onItem also carries the update that was found,
 * and onResult takes a ScanVerdict as its progress.
 */
package app.scan;

/**
 * Listener of the update manager (Events) as UpdaterManagerClient relays its replies: 502 update
 * query, 503 activation or update check with the update found, 505 promotion messages, 506
 * software download, 507 download progress.
 */
public interface EventListener {

    void onStateA(int result);

    void onItem(int result, UpdateInfo update);

    void onStateB(int result);

    void onStateC(int result);

    void onResult(ScanVerdict progress);
}
