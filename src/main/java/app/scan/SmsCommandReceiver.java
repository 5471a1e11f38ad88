/*
 * Reassembles an incoming SMS and passes its whole text, together with the receiving context, to
 * the dispatcher returned by ProtectionManager.getInstance().getHelper().
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS and hands each message's text, its parts joined, to the message
 * dispatcher that ProtectionManager.getHelper() returns.
 */
public final class SmsCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        // A long SMS arrives as several parts in one intent; their bodies are joined in order so
        // the dispatcher sees a single text.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            // Null parts or null bodies are skipped rather than appended as "null"; if every part
            // is skipped, an empty string is still dispatched.
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        ProtectionManager.getInstance().getHelper().dispatch(context, body.toString());
    }
}
