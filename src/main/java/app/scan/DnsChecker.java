/*
 * Runs a DNS check as a job worker. onJobStarted marks the task in progress and tells every
 * registered IScanReporter. processJob stops early on cancellation or lost connectivity, and
 * otherwise asks the UrlPingChecker for a verdict. onJobFinished broadcasts that verdict with the
 * task's result code before marking the task completed. The worker's own lock guards the
 * cancellation check and reset, while a separate lock on the listener list keeps broadcasts from
 * overlapping.
 */
package app.scan;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicLong;

@Deprecated
public final class DnsChecker extends Product.Worker {
    /**
     * RemoteCallbackList allows only one beginBroadcast/finishBroadcast pass at a time, so each
     * broadcast here runs inside a lock on this list.
     */
    private final RemoteCallbackList<IScanReporter> listeners;
    public AtomicLong counter;
    private ScanRequestBuilder worker;
    private UrlPingChecker resolver;

    @Override
    public final void onJobFinished(ScanTask task) {
        // The cast means any task other than an ArchiveScanTask throws ClassCastException;
        // listeners are called before the state becomes COMPLETED.
        ArchiveScanTask archiveScanTask = (ArchiveScanTask) task;
        broadcastResult(archiveScanTask);
        task.state = ScanTask.TaskState.COMPLETED;
        task.bytesTotal = System.currentTimeMillis();
    }

    @Override
    public final void reset() {
        synchronized (this) {
            if (this.worker != null) {
                this.worker.resetSession();
            }
        }
    }

    public DnsChecker(ScanNotifier scanNotifier, ScanLogger scanLogger, RemoteCallbackList<IScanReporter> remoteCallbackList) {
        this(scanNotifier, scanLogger, remoteCallbackList, DoormanConfig.getInstance());
    }

    @Override
    public final void onJobStarted(ScanTask task) {
        task.state = ScanTask.TaskState.IN_PROGRESS;
        task.bytesDone = System.currentTimeMillis();
        synchronized (this.listeners) {
            // Walks the listeners from the last index down to zero; a RemoteException from one
            // listener is ignored so the remaining ones are still called.
            int beginBroadcast = this.listeners.beginBroadcast();
            while (beginBroadcast > 0) {
                beginBroadcast--;
                try {
                    this.listeners.getBroadcastItem(beginBroadcast).onDnsCheckStarted(task.jobId);
                } catch (RemoteException e) {
                }
            }
            this.listeners.finishBroadcast();
        }
    }

    @Override
    public final void processJob(ScanTask task) {
        ArchiveScanTask archiveScanTask = (ArchiveScanTask) task;
        ConnectionMonitor instance = ConnectionMonitor.getInstance();
        SqlStatementRunner.Verdict verdict = SqlStatementRunner.Verdict.UNKNOWN;
        synchronized (this) {
            // Both the worker-level cancel flag and a task already in CANCELLED state end the job
            // with result code 103 before any network work.
            if (isCancelled()) {
                archiveScanTask.resultCode = 103;
                return;
            }
            if (!(archiveScanTask.state == ScanTask.TaskState.CANCELLED)) {
            } else {
                archiveScanTask.resultCode = 103;
                return;
            }
        }
        // Without connectivity the result code becomes 104 and scanStatus is left untouched; with
        // it, the resolver's verdict is stored on the task.
        if (instance.isConnected(ScanService.appContext)) {
            if (verdict == SqlStatementRunner.Verdict.UNKNOWN) {
                verdict = this.resolver.check(archiveScanTask);
                archiveScanTask.scanStatus = verdict;
            }
        } else {
            archiveScanTask.resultCode = 104;
        }
        String sb = new StringBuilder("dc: ").append(verdict.code).toString();
        if (sb != null) {
            AppLog.info("Ultralight", sb);
        }
    }

    private void broadcastResult(ArchiveScanTask archiveScanTask) {
        synchronized (this.listeners) {
            int beginBroadcast = this.listeners.beginBroadcast();
            while (beginBroadcast > 0) {
                beginBroadcast--;
                IScanReporter broadcastItem = this.listeners.getBroadcastItem(beginBroadcast);
                try {
                    int i = 0;
                    // UNKNOWN has no case and keeps i at 0, so listeners receive a value from 0 to
                    // 3 together with the result code and job id.
                    switch (archiveScanTask.scanStatus) {
                        case GOOD:
                            i = 1;
                            break;
                        case UNCERTAIN:
                            i = 2;
                            break;
                        case HIJACKED:
                            i = 3;
                            break;
                    }
                    broadcastItem.onDnsCheckResult(i, archiveScanTask.resultCode, archiveScanTask.jobId);
                } catch (RemoteException e) {
                }
            }
            this.listeners.finishBroadcast();
        }
    }

    private DnsChecker(ScanNotifier scanNotifier, ScanLogger scanLogger, RemoteCallbackList<IScanReporter> remoteCallbackList, ScanRequestBuilder scanRequestBuilder) {
        super(scanNotifier, "DNSChecker", scanLogger);
        this.listeners = remoteCallbackList;
        this.counter = new AtomicLong(0);
        this.worker = scanRequestBuilder;
        // The resolver wraps the same ScanRequestBuilder that reset() resets, so both act on one
        // session.
        this.resolver = new UrlPingChecker(this.worker);
    }
}
