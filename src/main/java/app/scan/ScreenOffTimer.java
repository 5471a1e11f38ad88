/*
 * Runs a five-minute timer stored under id 2 that ends early when the screen turns off or the user
 * becomes present. startTimer records a deadline on the boot clock, posts a delayed expiry check
 * and registers a screen receiver. That receiver posts message 2, which expires every timer;
 * message 1 expires one timer if its deadline is missing or past. When the map empties, expire
 * drops it and unregisters the receiver, so the receiver is registered only while a timer is
 * pending.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class ScreenOffTimer
        implements Handler.Callback
{
    private static ScreenOffTimer instance;
    private final Context          appContext;
    private final Handler handler;
    private Map<Integer, Long>     expiryTimes;
    private BroadcastReceiver screenReceiver;

    private ScreenOffTimer(Context context)
    {
        this.expiryTimes = null;
        this.screenReceiver = null;
        this.appContext = context.getApplicationContext();
        // Callbacks run on the looper of the thread that first called getInstance.
        this.handler = new Handler(this);
    }

    public static synchronized ScreenOffTimer getInstance(Context context)
    {
        synchronized (ScreenOffTimer.class)
        {
            if (instance != null) {
                return instance;
            }
            instance = new ScreenOffTimer(context);
        }
        return instance;
    }

    @SuppressLint({"UseSparseArrays"})
    public final synchronized void startTimer()
    {
        long now = SystemClock.elapsedRealtime();
        long duration = 300000L;
        long deadline = now + duration;
        if (this.expiryTimes == null)
        {
            this.expiryTimes = new HashMap<Integer, Long>(2);
        }
        // Restarting before expiry overwrites the deadline, and the older delayed message then
        // finds a later deadline and does nothing: started at 0 and again at 100000, the check at
        // 300000 keeps the timer and the check at 400000 expires it.
        this.expiryTimes.put(Integer.valueOf(2), Long.valueOf(deadline));
        Message message = this.handler.obtainMessage(1);
        message.arg1 = 2;
        this.handler.sendMessageDelayed(message, duration);
        // Registered once; later calls only refresh the deadline.
        if (this.screenReceiver == null)
        {
            this.screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.USER_PRESENT");
            this.appContext.registerReceiver(this.screenReceiver, filter);
        }
    }

    public final synchronized void cancelTimer()
    {
        if (this.expiryTimes != null)
        {
            this.expiryTimes.remove(Integer.valueOf(2));
        }
        // Sent right away rather than expiring here, so cleanup runs through the handler; with the
        // deadline removed, the message-1 check expires id 2.
        Message message = this.handler.obtainMessage(1);
        message.arg1 = 2;
        this.handler.sendMessage(message);
    }

    public final synchronized boolean isTimerActive()
    {
        if (this.expiryTimes != null)
        {
            Long deadline = this.expiryTimes.get(Integer.valueOf(2));
            if (deadline != null)
            {
                long now = SystemClock.elapsedRealtime();
                // Strict comparison: a deadline equal to now already counts as inactive.
                if (deadline.longValue() > now) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final synchronized boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
            {
                // expire a single timer once its deadline has passed
                int timerId = msg.arg1;
                if (this.expiryTimes != null)
                {
                    Long deadline = this.expiryTimes.get(Integer.valueOf(timerId));
                    // A missing deadline counts as due, which is how cancelTimer's immediate
                    // message forces expiry.
                    if ((deadline == null) || (deadline.longValue() <= SystemClock.elapsedRealtime())) {
                        expire(timerId);
                    }
                }
                return true;
            }
            case 2:
            {
                // screen went off or user came back: expire all timers
                if (this.expiryTimes != null)
                {
                    // The ids are copied first because expire removes entries, and may null the
                    // map, while the loop runs.
                    HashSet<Integer> timerIds = new HashSet<Integer>(this.expiryTimes.keySet());
                    Iterator<Integer> iterator = timerIds.iterator();
                    while (iterator.hasNext())
                    {
                        expire(iterator.next().intValue());
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }


    /**
     * Removing the last id nulls the map and unregisters the receiver; an unknown id, or no map at
     * all, changes nothing.
     */
    private void expire(int timerId)
    {
        if (this.expiryTimes != null)
        {
            this.expiryTimes.remove(Integer.valueOf(timerId));
            if (this.expiryTimes.size() == 0)
            {
                this.expiryTimes = null;
                if (this.screenReceiver != null)
                {
                    this.appContext.unregisterReceiver(this.screenReceiver);
                    this.screenReceiver = null;
                }
            }
        }
    }

    public abstract interface ListViewOwner
    {
        public abstract void onRefresh();

        public abstract ListView getListView();

        public abstract boolean isListEmpty();

        public abstract void onDetach();
    }


    /**
     * Forwards both screen actions as message 2, so expiry runs through the timer's handler under
     * its lock and not inside the broadcast call.
     */
    final class ScreenReceiver
            extends BroadcastReceiver
    {
        private ScreenOffTimer timer;

        private ScreenReceiver()
        {
            this.timer = ScreenOffTimer.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCREEN_OFF") || action.equals("android.intent.action.USER_PRESENT")) {
                Handler handler = this.timer.handler;
                handler.sendEmptyMessage(2);
            }
        }
    }
}
