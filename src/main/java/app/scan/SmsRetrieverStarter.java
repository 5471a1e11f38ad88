package app.scan;

import android.content.Context;
import android.content.IntentFilter;

import app.scan.byr;

public final class SmsRetrieverStarter implements FailureListener
{
    public final Context context;
    private SmsCallback callback;
    public SmsBroadcastReceiver smsReceiver;

    public SmsRetrieverStarter(Context paramContext, SmsCallback callback)
    {
        this.context = paramContext;
        this.callback = callback;
    }

    public final void startSmsRetriever()
    {
        // The receiver is created and registered only on the first call. Later calls reuse it and
        // only start the retriever client again.
        if (this.smsReceiver == null)
        {
            this.smsReceiver = new SmsBroadcastReceiver();
            this.smsReceiver.callback = this.callback;
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            this.context.registerReceiver(this.smsReceiver, localIntentFilter);
        }
        Context context = this.context;
        SmsRetrieverClient2 localSmsRetrieverClient2 = new SmsRetrieverClient2(context);
        byr<Void> localTask1 = localSmsRetrieverClient2.start();
        localTask1.Ι(new SuccessListener() {
            @Override
            public final void onSuccess(Object result) {
                // the message itself is delivered to smsReceiver
            }
        });
        // This object is passed in as the FailureListener, so start failures reach onFailure.
        localTask1.ǃ(this);
    }

    /**
     * The exception is dropped. The callback only learns that retrieval failed.
     */
    @Override
    public final void onFailure(Exception paramException)
    {
        this.callback.onFailure();
    }
}
