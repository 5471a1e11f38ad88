/*
 * Holds a subscription status and expiry date and counts the days left until expiry, using the
 * same time source as ServerTimeClock.getCalendar.
 */
package app.scan;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Calendar;
import java.util.Date;

public final class SubscriptionInfo
{
    public ActivationStatus   status;
    public Date               expiryDate;

    public SubscriptionInfo(ActivationStatus paramActivationStatus, Date paramDate)
    {
        this.status = paramActivationStatus;
        if (paramDate == null) {
            this.expiryDate = paramDate;
            return;
        }
        // Cloned so later changes to the caller's Date do not alter the stored expiry.
        this.expiryDate = ((Date)paramDate.clone());
    }

    public SubscriptionInfo()
    {
        this.status = ActivationStatus.Undefined;
        this.expiryDate = null;
    }

    public final long daysRemaining()
    {
        long l1 = -1L;
        ServerTimeClock localServerTimeClock = ServerTimeClock.getInstance();
        Context localContext = MobileSecurityApplication.getInstance();
        Date localDate;
        // A set timeOffset is used directly as the current time; at -1000 it is unset and the NTP
        // clock supplies the time.
        if (localServerTimeClock.timeOffset != -1000L)
        {
            localDate = new Date(localServerTimeClock.timeOffset);
        }
        else
        {
            NtpTimeClock localNtpTimeClock = NtpTimeClock.getInstance(localContext);
            localDate = localNtpTimeClock.getCurrentDate();
        }
        Calendar localCalendar1 = Calendar.getInstance();
        Calendar localCalendar2 = Calendar.getInstance();
        localCalendar1.setTime(localDate);
        localCalendar2.setTime(this.expiryDate);

        // Returns -1 as soon as now is even 1 ms past expiry; an exact match still goes to
        // daysBetween.
        if (localDate.getTime() > this.expiryDate.getTime()) {
            return l1;
        }
        else {
            l1 = DateTimeUtils.daysBetween(localCalendar1, localCalendar2);
            return l1;
        }
    }

    /**
     * Status values; this class itself only picks Undefined, as the default.
     */
    public enum ActivationStatus {
        NotActivated,
        Valid,
        ExpiresSoon,
        ExpiresVerySoon,
        Expired,
        Undefined,
        Free,
        Trial;
    }
}
