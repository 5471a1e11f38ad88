/*
 * Starts Play services SMS retrieval and routes its outcomes to an SmsCallback. startSmsRetriever
 * registers an SmsBroadcastReceiver for the retrieved-SMS action, gives it the callback, then
 * starts the retriever task. A failed start reaches onFailure, which forwards to the callback.
 */
package app.scan;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class SmsRetrieverStarter implements OnFailureListener
{
    public final Context context;
    private SmsCallback callback;
    public SmsBroadcastReceiver smsReceiver;

    public SmsRetrieverStarter(Context context, SmsCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    public final void startSmsRetriever()
    {
        // The receiver is registered once per instance; later calls reuse it and only start the
        // retriever task again.
        if (this.smsReceiver == null)
        {
            this.smsReceiver = new SmsBroadcastReceiver();
            // Set before registering so the receiver has its callback as soon as a broadcast can
            // arrive.
            this.smsReceiver.callback = this.callback;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            this.context.registerReceiver(this.smsReceiver, filter);
        }
        SmsRetrieverClient client = SmsRetriever.getClient(this.context);
        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public final void onSuccess(Void result) {
                // the message itself is delivered to smsReceiver
            }
        });
        // This object is passed in as the OnFailureListener, so start failures reach onFailure.
        task.addOnFailureListener(this);
    }

    @Override
    public final void onFailure(Exception exception)
    {
        this.callback.onFailure();
    }
}
