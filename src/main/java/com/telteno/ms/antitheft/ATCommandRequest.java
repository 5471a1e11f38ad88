/*
 * Carries the reply address of one incoming anti-theft command and sends its answer by SMS, then
 * passes the outcome to the command's finish, closing the ATCommand lifecycle.
 */
package com.telteno.ms.antitheft;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

/**
 * A remote anti-theft command as it came in: where its answer goes (the reply address from the
 * licence info).
 */
public class ATCommandRequest {

    final String replyAddress;

    /**
     * A complete answer that the request already carries; a command that finds one sends it in
     * place of its own text.
     */
    public String fullMessage;

    public ATCommandRequest(String replyAddress) {
        this.replyAddress = replyAddress;
    }

    /**
     * Sends text, or fullMessage when text is null, by SMS to the reply address; without text or
     * address nothing is sent. The command is then finished with whether the SMS went out. time,
     * when the response was made, is not part of the SMS.
     */
    public void sendResponse(String text, long time, ATCommand command) {
        boolean sent = sendSms(replyAddress, text != null ? text : fullMessage);
        // finish runs even when nothing went out, with false.
        command.finish(sent);
    }

    /**
     * A text longer than one SMS goes out in parts.
     */
    static boolean sendSms(String address, String text) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(text)) {
            return false;
        }
        SmsManager smsManager = SmsManager.getDefault();
        // The first element of calculateLength is the number of SMS parts the text needs, counted
        // without forcing 7-bit encoding.
        if (SmsMessage.calculateLength(text, false)[0] > 1) {
            smsManager.sendMultipartTextMessage(address, null, smsManager.divideMessage(text), null, null);
        } else {
            smsManager.sendTextMessage(address, null, text, null, null);
        }
        // True means the text was handed to SmsManager; no sent or delivery intents are passed, so
        // a later failure is never seen here.
        return true;
    }
}
