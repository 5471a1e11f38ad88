/*
 * When started, shuts down each pool worker, then the primary worker, then the DnsChecker; the
 * RemovalHandler is left running.
 */
package app.scan;

public final class ShutdownThread extends Thread
{
    private ScanService s;

    public ShutdownThread(ScanService srv)
    {
        s=srv;
    }

    @Override
    public void run()
    {
        for (ScanWorker worker : s.workers)
        {
            worker.shutdown();
        }
        s.primaryWorker.shutdown();
        s.syncWorker.shutdown();
    }
}
