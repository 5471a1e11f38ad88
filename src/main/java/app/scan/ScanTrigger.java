/*
 * Each scan trigger keeps an enabled flag set through setEnabled and passes it on with report:
 * most hand it to the scan manager under their own module id and skip a null manager, while
 * DOWNLOAD_SCAN sets DownloadScanner directly. SCHEDULED_SCAN acts in execute instead, scheduling
 * or cancelling ScheduledScanner, and its report does nothing.
 */
package app.scan;

import android.os.RemoteException;

public enum ScanTrigger {
    BOOT_SCAN {
        @Override
        final void report(IScanManager scanManager) throws RemoteException {
            if (scanManager != null) {
                scanManager.enableModule("ULSETT_a11", this.enabled);
            }
        }
    },
    SD_CARD_SCAN {
        @Override
        final void report(IScanManager scanManager) throws RemoteException {
            if (scanManager != null) {
                scanManager.enableModule("ULSETT_a2", this.enabled);
            }
        }
    },
    ON_INSTALL_SCAN {
        @Override
        final void report(IScanManager scanManager) throws RemoteException {
            if (scanManager != null) {
                scanManager.enableModule("ULSETT_a1", this.enabled);
            }
        }
    },
    DOWNLOAD_SCAN {
        @Override
        final void report(IScanManager scanManager) {
            DownloadScanner.getInstance().setEnabled(this.enabled);
        }
    },
    SCHEDULED_SCAN {
        @Override
        public final void execute() {
            if (this.enabled) {
                ScheduledScanner.schedule();
            } else {
                ScheduledScanner.cancel();
            }
        }

        @Override
        final void report(IScanManager scanManager) {
        }
    },
    ALLOW_MOBILE_DATA {
        @Override
        final void report(IScanManager scanManager) throws RemoteException {
            if (scanManager != null) {
                scanManager.enableModule("ULSETT_a3", this.enabled);
            }
        }
    };

    /**
     * One flag per constant, shared process-wide; it is false until setEnabled runs, and report
     * and execute use whatever value was last set.
     */
    protected boolean enabled;

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    abstract void report(IScanManager scanManager) throws RemoteException;

    public void execute() {
    }
}
