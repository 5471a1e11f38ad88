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

/**
 * Runs one timer, keyed 2, lasting five minutes. It ends when the deadline passes, the screen
 * turns off, or the user is present. The screen receiver is registered only while a timer is
 * pending.
 */
public final class ScreenOffTimer
        implements Handler.Callback
{
    private static ScreenOffTimer instance;
    private final Context          appContext;
    private final Handler handler;
    private Map<Integer, Long>     expiryTimes;
    private BroadcastReceiver screenReceiver;

    private ScreenOffTimer(Context paramContext)
    {
        this.expiryTimes = null;
        this.screenReceiver = null;
        // Only the application context is kept, so the singleton never holds an Activity.
        this.appContext = paramContext.getApplicationContext();
        this.handler = new Handler(this);
    }

    /**
     * The first caller's context is used; later contexts are ignored. The Handler binds to the
     * first caller's Looper, so that thread must have one.
     */
    public static synchronized ScreenOffTimer getInstance(Context paramContext)
    {
        synchronized (ScreenOffTimer.class)
        {
            if (instance != null) {
                return instance;
            }
            instance = new ScreenOffTimer(paramContext);
        }
        return instance;
    }

    @SuppressLint({"UseSparseArrays"})
    public final synchronized void startTimer()
    {
        // elapsedRealtime ignores wall-clock changes. Example: now 1,000,000 gives deadline
        // 1,300,000.
        long l1 = SystemClock.elapsedRealtime();
        long l2 = 300000L;
        long l3 = l1 + l2;
        if (this.expiryTimes == null)
        {
            Map<Integer, Long>  localMap1 = new HashMap<Integer, Long>(2);
            this.expiryTimes = localMap1;
        }
        Map<Integer, Long>  localMap2 = this.expiryTimes;
        Integer localInteger1 = Integer.valueOf(2);
        Long localLong = Long.valueOf(l3);
        // Restarting overwrites the deadline. The earlier delayed message still fires, sees a
        // future deadline, and does nothing.
        localMap2.put(localInteger1, localLong);
        Handler localHandler1 = this.handler;
        Message localMessage = localHandler1.obtainMessage(1);
        localMessage.arg1 = 2;
        Handler localHandler2 = this.handler;
        localHandler2.sendMessageDelayed(localMessage, l2);
        // Registered once per run of timers. expire unregisters it when none remain.
        if (this.screenReceiver == null)
        {
            BroadcastReceiver localBroadcastReceiver = new ScreenReceiver();
            this.screenReceiver = localBroadcastReceiver;
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.intent.action.SCREEN_OFF");
            localIntentFilter.addAction("android.intent.action.USER_PRESENT");
            Context localContext = this.appContext;
            BroadcastReceiver localBroadcastReceiver1 = this.screenReceiver;
            localContext.registerReceiver(localBroadcastReceiver1, localIntentFilter);
        }
    }

    /**
     * The deadline is removed first, so the immediate message finds no deadline and expires the
     * timer. That unregisters the receiver if nothing else is pending.
     */
    public final synchronized void cancelTimer()
    {
        Map<Integer, Long>  localMap = this.expiryTimes;
        if (localMap != null)
        {
            Integer localInteger1 = Integer.valueOf(2);
            localMap.remove(localInteger1);
        }
        Handler localHandler1 = this.handler;
        Message localMessage = localHandler1.obtainMessage(1);
        localMessage.arg1 = 2;
        Handler localHandler2 = this.handler;
        localHandler2.sendMessage(localMessage);
    }

    /**
     * Active only while the deadline is strictly later than now.
     */
    public final synchronized boolean isTimerActive()
    {
        if (this.expiryTimes != null)
        {
            Map<Integer, Long>  localMap = this.expiryTimes;
            Integer localInteger = Integer.valueOf(2);
            Long localLong1 = (Long)localMap.get(localInteger);
            if (localLong1 != null)
            {
                Long localLong2 = Long.valueOf(SystemClock.elapsedRealtime());
                long l1 = localLong1.longValue();
                long l2 = localLong2.longValue();
                if (l1 > l2) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final synchronized boolean handleMessage(Message msg)
    {
        Object[] arrayOfObject1 = new Object[2];
        Integer localInteger = Integer.valueOf(msg.what);
        arrayOfObject1[0] = localInteger;
        Integer localInteger1 = Integer.valueOf(msg.arg1);
        arrayOfObject1[1] = localInteger1;
        switch (msg.what)
        {
            case 1:
            {
                // expire a single timer once its deadline has passed
                int j = msg.arg1;
                Map<Integer, Long>  localMap2 = this.expiryTimes;
                if (localMap2 != null)
                {
                    Integer localInteger2 = Integer.valueOf(j);
                    Long localLong = (Long)localMap2.get(localInteger2);
                    // A missing deadline counts as expired; cancelTimer relies on this. A future
                    // deadline means a stale message from an earlier start.
                    if ((localLong == null) || (localLong.longValue() <= SystemClock.elapsedRealtime())) {
                        expire(j);
                    }
                }
                return true;
            }
            case 2:
            {
                // screen went off or user came back: expire all timers
                Map<Integer, Long>  localMap1 = this.expiryTimes;
                if (localMap1 != null)
                {
                    // The keys are copied first because expire removes entries and may null the
                    // map during the loop.
                    HashSet<Integer> localHashSet = new HashSet<Integer>(localMap1.keySet());
                    Iterator<Integer> localIterator = localHashSet.iterator();
                    while (localIterator.hasNext())
                    {
                        expire(localIterator.next().intValue());
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }


    /**
     * When the last timer goes, the map is nulled and the receiver unregistered, so the next
     * startTimer allocates both again.
     */
    private void expire(int paramInt)
    {
        Map<Integer, Long>  localMap = this.expiryTimes;
        if (localMap != null)
        {
            Map<Integer, Long>  localMap1 = this.expiryTimes;
            Integer localInteger2 = Integer.valueOf(paramInt);
            localMap1.remove(localInteger2);
            int i = this.expiryTimes.size();
            if (i == 0)
            {
                this.expiryTimes = null;
                BroadcastReceiver localBroadcastReceiver = this.screenReceiver;
                if (localBroadcastReceiver != null)
                {
                    Context localContext = this.appContext;
                    BroadcastReceiver localBroadcastReceiver1 = this.screenReceiver;
                    localContext.unregisterReceiver(localBroadcastReceiver1);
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


    final class ScreenReceiver
            extends BroadcastReceiver
    {
        private ScreenOffTimer timer;

        private ScreenReceiver()
        {
            this.timer = ScreenOffTimer.this;
        }

        @Override
        public final void onReceive(Context paramContext, Intent paramIntent)
        {
            String str = paramIntent.getAction();
            // The work goes through the handler, so it runs inside the synchronized handleMessage
            // rather than on the broadcast path.
            if (str.equals("android.intent.action.SCREEN_OFF") || str.equals("android.intent.action.USER_PRESENT")) {
                Handler handler = this.timer.handler;
                handler.sendEmptyMessage(2);
            }
        }
    }
}
