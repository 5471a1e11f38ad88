/*
 * Each event first saves the job through the ScanLogger. For file-level events of file-scanning
 * job types it also records a per-path status code in the logger's cache, then calls the matching
 * method on each listener in turn. Errors and completion set the job's resultCode or state before
 * the broadcast. Infections go out by their own route, with a fallback system broadcast when no
 * listener takes the call.
 */
package app.scan;

import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

final class ScanEventDispatcher
{
    // broadcasts scan job events to the registered listeners
    private final RemoteCallbackList<IScanListener> listeners;
    /**
     * Log and cache used for every event; it also decides which infections are ignored.
     */
    final ScanLogger reporter;

    protected ScanEventDispatcher(RemoteCallbackList<IScanListener> listeners, ScanLogger reporter)
    {
        // Listeners are required because every broadcast locks and walks them; the reporter is not
        // checked.
        if (listeners == null) throw new IllegalArgumentException();
        this.listeners = listeners;
        this.reporter = reporter;
    }

    /**
     * File scan started maps to 1, file scanned to 2, scan error to 3, and every other event to 0.
     */
    private static int mapEventToCode(ScanEvent ev)
    {
        int statusCode = ScanEventDispatcher.ScanEvent.STATUS_CHANGE_FILE_SCAN_STARTED == ev ? 1 : 0;
        statusCode = ScanEventDispatcher.ScanEvent.STATUS_CHANGE_FILE_SCANNED == ev ? 2 : statusCode;
        statusCode = ScanEventDispatcher.ScanEvent.STATUS_CHANGE_SCAN_ERROR == ev ? 3 : statusCode;
        return statusCode;
    }

    /**
     * Logs file status only for jobs whose getJobType() is 1, 3, 5, 6, 7 or 8, and only for the three
     * file-level events.
     */
    private void reportFileStatus(ScanEvent status, ScanJob task)
    {
        int evt = task.getJobType();
        if (
                (evt == 1)
                        ||
                        (evt == 3)
                        ||
                        (evt == 6)
                        ||
                        (evt == 5)
                        ||
                        (evt == 7)
                        ||
                        (evt == 8)
        )
        {
            if (
                    (status == ScanEvent.STATUS_CHANGE_FILE_SCAN_STARTED) ||
                            (status == ScanEvent.STATUS_CHANGE_FILE_SCANNED) ||
                            (status == ScanEvent.STATUS_CHANGE_SCAN_ERROR))
            {
                // The job type is no longer needed, so evt is reused for the event code stored
                // against task.path.
                evt = mapEventToCode(status);
                reporter.updateCacheState(task.path, evt);
            }
        }
    }

    private void dispatchEvent(ScanEvent status, ScanJob task)
    {
        broadcastEvent(status, task, 0);
    }

    /**
     * Logs a text for the code and stores the code in task.resultCode. That field is sent as the
     * result by the SCAN_ERROR broadcast and read by reportJobCompleted. An unknown code is logged
     * as (unknown) but still stored.
     */
    final void reportScanError(ScanJob task, int errorCode)
    {
        if ((task == null))
        {
            return;
        }

        String msg;

        switch (errorCode)
        {
            case 101:
                msg = "File not found";
                break;
            case 104:
                msg = "Network error";
                break;
            case 103:
                msg = "Cancelled";
                break;
            case 102:
                msg = "Subscription expired";
                break;
            case 100:
                msg = "Generic error";
                break;
            case 0:
                msg = "(no error)";
                break;
            default:
                msg = "(unknown)";
        }

        msg = "Scan error: " + msg;
        // task.jobId is the job ID in logs and in every listener call.
        msg += " - Job ID: " + task.jobId;

        if (msg != null)
        {
            AppLog.warn("Ultralight", msg);
        }
        task.resultCode = errorCode;

        // The SCAN_ERROR broadcast sends task.resultCode, which was just set, rather than a code
        // argument.
        dispatchEvent(ScanEvent.STATUS_CHANGE_SCAN_ERROR, task);
    }

    /**
     * Skips infections the reporter already saw, matched by row id. If no listener took the
     * call, a broadcast is sent that only holders of the app's infectionbroadcast permission
     * receive.
     */
    final void broadcastInfection(Infection infection, long jobId)
    {
        boolean infectionNotified = false;

        if (reporter.isIgnored(infection.id))
            return;

        synchronized (listeners)
        {
            int len = listeners.beginBroadcast();
            while (len > 0)
            {
                len--;
                IScanListener listener = listeners.getBroadcastItem(len);
                try
                {
                    listener.onInfectionFound(infection, jobId);
                    // Set as soon as any one listener returns normally; listeners whose process
                    // died do not count.
                    infectionNotified = true;
                } catch (RemoteException e)
                {
                }
            }
            listeners.finishBroadcast();
            if (!infectionNotified)
            {
                // Reached only when there are no listeners or every call failed.
                Intent infectionBroadcast = new Intent("com.telteno.action.infection");
                infectionBroadcast.putExtra("com.telteno.extra_infection", infection);
                String permission = ScanService.appContext.getPackageName() + ".permission.infectionbroadcast";
                ScanService.appContext.sendBroadcast(infectionBroadcast, permission);
            }
        }
    }

    protected final void reportFilesEnumerated(ScanJob task)
    {
        if ((task == null))
        {
            return;
        }

        broadcastEvent(ScanEvent.STATUS_CHANGE_FILES_ENUMERATED, task, 0);
    }

    final void broadcastEvent(ScanEvent status, ScanJob task, int code)
    {
        // Saving and the cache update come before the listener calls, for every event kind.
        reporter.saveScanItem(task);
        reportFileStatus(status, task);

        synchronized (listeners)
        {
            // Walks listeners from last to first. The lock keeps a second broadcast from starting
            // while this one is open, which RemoteCallbackList forbids.
            int len = listeners.beginBroadcast();
            while (len > 0)
            {
                len--;
                IScanListener listener = listeners.getBroadcastItem(len);
                try
                {
                    switch (status)
                    {
                        case STATUS_CHANGE_FILES_ENUMERATED:
                            // The long total is cast to int for the listener interface; continue
                            // moves on to the next listener.
                            listener.onFilesEnumerated((int) task.getTotalFiles(), task.jobId);
                            continue;
                        case STATUS_CHANGE_FILE_SCANNED:
                            listener.onFileDone(task.path, code, task.jobId);
                            continue;
                        case STATUS_CHANGE_FILE_SCAN_STARTED:
                            listener.onFileStarted(task.path, task.jobId);
                            continue;
                        case STATUS_CHANGE_JOB_COMPLETED:
                            // Completion sends the job type with a verdict built from the job by
                            // ScanVerdict.verdictFrom.
                            listener.onCounts(task.getJobType(), ScanVerdict.verdictFrom(task), task.jobId);
                            continue;
                        case STATUS_CHANGE_JOB_STARTED:
                            listener.onProgress(task.getJobType(), task.jobId);
                            continue;
                        case STATUS_CHANGE_SCAN_ERROR:
                            listener.onFileResult(task.path, task.resultCode, task.jobId);
                            continue;
                        default:
                    }
                } catch (RemoteException e)
                {
                }
            }
            listeners.finishBroadcast();
        }
    }

    protected final void reportFileScanned(ScanService.ScanStatus result, ScanJob task)
    {
        if ((task == null))
        {
            return;
        }
        // Incremented before broadcasting, so the saved job and the listeners already count this
        // file.
        ++task.scannedCount;
        String str;

        int errCode;

        // map the scan result to the code reported to listeners
        int ordinal = result.ordinal();
        // Result ordinals map to codes as follows: 0 and 8 give 5, 10 gives 6, 2 gives 1, 3 gives
        // 2, 4 gives 3, 5 gives 4 and 6 gives 5. Any other ordinal, such as 1 or 7, gives 0. For
        // example, ordinal 3 is broadcast as code 2.
        if (ordinal != 0 && ordinal != 8)
        {
            if (ordinal == 10)
                errCode = 6;
            else if (ordinal == 2)
                errCode = 1;
            else if (ordinal == 3)
                errCode = 2;
            else if (ordinal == 4)
                errCode = 3;
            else if (ordinal == 5)
                errCode = 4;
            else if (ordinal != 6)
                errCode = 0;
            else
                errCode = 5;
        } else
        {
            errCode = 5;
        }

        broadcastEvent(ScanEvent.STATUS_CHANGE_FILE_SCANNED, task, errCode);

        // Code 1 is logged at debug level, every other code at info level.
        if (errCode == 1)
        {
            str = "File scan done: " + ScanVerdict.labelFor(errCode);
            str += " - Job ID: " + task.jobId;
            if (str != null)
            {
                AppLog.debug("Ultralight", str);
            }
        } else
        {
            str = "File scan done: " + ScanVerdict.labelFor(errCode);
            str += " - Job ID: " + task.jobId;
            if (str != null)
            {
                AppLog.info("Ultralight", str);
            }
        }
    }

    protected final void reportJobCompleted(ScanJob task)
    {
        if ((task == null))
        {
            return;
        }

        // State is set first, so the save and the completion broadcast both see the job as
        // completed.
        task.state = ScanTask.TaskState.COMPLETED;
        task.bytesTotal = System.currentTimeMillis();

        // Only jobs that ended with no error, or with code 101 (logged as file not found), are
        // passed to the reporter for processing.
        if ((task.resultCode == 0) ||
                (task.resultCode == 101))
            reporter.processTask(task);

        broadcastEvent(ScanEvent.STATUS_CHANGE_JOB_COMPLETED, task, 0);
    }

    /**
     * mapEventToCode and broadcastEvent compare these constants by identity, so their order
     * carries no meaning here.
     */
    enum ScanEvent
    {
        STATUS_CHANGE_JOB_STARTED,
        STATUS_CHANGE_JOB_COMPLETED,
        STATUS_CHANGE_FILE_SCAN_STARTED,
        STATUS_CHANGE_FILE_SCANNED,
        STATUS_CHANGE_SCAN_ERROR,
        STATUS_CHANGE_FILES_ENUMERATED
    }
}
