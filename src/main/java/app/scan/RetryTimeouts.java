/*
 * Paces retries: each waitNextTimeout call waits on a two-party barrier for the next delay in the
 * timeouts array, or for a one-off override. Another thread calling barrier.await can end the wait
 * early. With the default array, calls wait 5000 ms, then 10000 ms, then return false.
 */
package app.scan;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RetryTimeouts
{
    public long overrideTimeout;
    public final int[] timeouts;
    public final CyclicBarrier barrier;
    public int remainingRetries;

    /**
     * Every instance built with the no-argument constructor starts from its own copy of this
     * array.
     */
    private static final int[] defaultTimeouts = new int[]{5000, 10000};

    public RetryTimeouts()
    {
        this.timeouts = defaultTimeouts.clone();
        barrier = new CyclicBarrier(2);
        barrier.reset();
        remainingRetries = timeouts.length;
    }

    public final void addTimeout(int value)
    {
        if ((value > 0))
        {
            // For example, addTimeout(90000) before any wait sets timeouts[0] to 60000. With the
            // int[] constructor this writes into the caller's array, which is not copied.
            if (remainingRetries > 0)
            {
                // replaces the next pending timeout, capped at one minute
                timeouts[timeouts.length - remainingRetries] = value > 60000 ? 60000 : value;
            }
        }
    }

    public RetryTimeouts(int[] timeouts)
    {
        this.timeouts = timeouts;
        barrier = new CyclicBarrier(2);
        barrier.reset();
        remainingRetries = timeouts.length;
    }

    public final boolean waitNextTimeout()
    {
        // did we use up all our retries?
        if (!((remainingRetries > 0) || (overrideTimeout > 0)))
            return false;

        int offset;
        long waitTimeout;

        // An override is used for one wait only and does not use up a retry; it is cleared after
        // the wait.
        if (overrideTimeout > 0)
        {
            waitTimeout = overrideTimeout;
        } else
        {
            offset = timeouts.length - remainingRetries;
            waitTimeout = timeouts[offset];
            remainingRetries--;
        }


        boolean unexpected;
        try
        {
            barrier.await(waitTimeout, TimeUnit.MILLISECONDS);
            unexpected = false;
        } catch (InterruptedException | BrokenBarrierException e)
        {
            unexpected = true;
        } catch (TimeoutException e)
        {
            // A timed-out await leaves the barrier broken, so it must be reset, or every later
            // await would fail at once with BrokenBarrierException.
            barrier.reset();
            unexpected = false;
        }
        overrideTimeout = 0;

        return !unexpected;
    }
}
