/*
 * Turns an SMS retriever broadcast into one callback. The extras' status is checked, and the
 * message text is scanned for code-shaped tokens. The first token that ActivationCodeValidator
 * accepts is normalized, formatted and delivered through onCodeReceived; otherwise onFailure is
 * called. The callback field must be set before a broadcast arrives, since a null callback makes
 * onReceive return silently.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the SMS retriever waited for and hands the first valid activation code
 * in it to the callback. A timeout, or a message without a valid code, is a failure.
 */
public final class SmsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Three groups of four letters or digits with each dash optional, so both "ABCD-EFGH-IJKL" and
     * "ABCDEFGHIJKL" match; find() can also match inside a longer alphanumeric run.
     */
    private static final Pattern CODE = Pattern.compile("[0-9A-Za-z]{4}-?[0-9A-Za-z]{4}-?[0-9A-Za-z]{4}");

    SmsCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast with another action, with no extras, or arriving while no callback is set is
        // ignored entirely, and onFailure is not called.
        if (callback == null || extras == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
            Matcher matcher = CODE.matcher(message);
            // A token that fails validation does not end the search; the loop moves on to the next
            // match in the same message.
            while (matcher.find()) {
                if (ActivationCodeValidator.isValid(matcher.group())) {
                    callback.onCodeReceived(ActivationCodeValidator.format(ActivationCodeValidator.normalize(matcher.group())));
                    return;
                }
            }
        }
        callback.onFailure();
    }
}
