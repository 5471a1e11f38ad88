/*
 * Maps a notification code to the intent a tap should start, and wraps it in a PendingIntent whose
 * request code is that same code. getPendingIntent sends promotions that carry text and a link to
 * PromotionService. Every other code goes through the private getIntent switch, which picks an
 * activity and extras per code and falls back to the home page. The instance fields only carry one
 * promotion message's values; the static methods never read them.
 */
package app.scan;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.Time;

import com.telteno.ms.ui.EulaUpdatedActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.promotionmessage.PromotionService;

import java.util.Date;

/**
 * The intents that the app's notifications open, by notification code, and one promotion message
 * (text, link, first and last day, time of day and the number read as its day interval).
 */
public final class NotificationIntents {
    public final String text;
    public final Uri uri;
    public final Date createdDate;
    public final Date expiryDate;
    public final Time time;
    public final int code;

    public NotificationIntents(String text, Uri uri, Date createdDate, Date expiryDate, Time time, int code) {
        this.text = text;
        this.uri = uri;
        this.createdDate = createdDate;
        this.expiryDate = expiryDate;
        this.time = time;
        this.code = code;
    }

    /** The main screen on its home page. */
    public static Intent createMainUiIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("intent_show_home", true);
        return intent;
    }

    /** What a tap on notification code opens. */
    public static Intent getIntent(Context context, int code) {
        // With no args, codes -18 and -48 take their fallbacks: -18 opens the home page and -48
        // opens MainActivity without push extras.
        return getIntent(context, code, new Object[0]);
    }

    /**
     * The tap action of notification code. The request code is the notification code, so each
     * notification keeps its own pending intent.
     */
    public static PendingIntent getPendingIntent(Context context, int code, Object... args) {
        // Only a promotion with exactly two args goes to the service; any other arg count for -18
        // falls through to an activity intent. args[1] must be a String, or the cast throws
        // ClassCastException.
        if (code == -18 && args.length == 2) {
            // a promotion: PromotionService opens its link and stops showing it
            Intent launch = new Intent(context, PromotionService.class)
                    .putExtra("com.telteno.promotionmessage.notify.launchUrl", (String) args[1]);
            return PendingIntent.getService(context, code, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already held for the same
        // code, so a repeated notification opens the newest data. FLAG_IMMUTABLE stops the
        // receiver from changing the intent.
        return PendingIntent.getActivity(context, code, getIntent(context, code, args),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent getIntent(Context context, int code, Object[] args) {
        Intent intent;
        switch (code) {
        case -18:
            // promotion message: args are the text and the link
            if (args.length == 2) {
                // This branch returns early, so the view intent gets only FLAG_ACTIVITY_NEW_TASK
                // and not the CLEAR_TOP flag added at the end.
                return new Intent(Intent.ACTION_VIEW, Uri.parse((String) args[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent = createMainUiIntent(context);
            break;
        case -51:
            intent = new Intent(context, EulaUpdatedActivity.class);
            break;
        case -48:
            // push message: args are the parsed message and its bundle
            intent = new Intent(context, MainActivity.class);
            // With exactly two args, args[1] must be a Bundle and args[0] a Parcelable. Any other
            // arg count opens MainActivity with no push extras.
            if (args.length == 2) {
                intent.putExtra("intent_show_push_dialog", true);
                intent.putExtra("intent_push_dialog_data", (Bundle) args[1]);
                intent.putExtra("intent_track_push_notification_tap", (Parcelable) args[0]);
            }
            break;
        case -5:
        case -27:
            intent = new Intent(context, MainActivity.class).putExtra("intent_show_infections", true);
            break;
        case -24:
            intent = new Intent(context, MainActivity.class).putExtra("intent_scanning_ongoing", true);
            break;
        case -20:
        case -22:
        case -31:
        case -32:
        case -33:
        case -43:
        case -49:
        case -50:
            // All these codes share the upgrade view. For example, code -31 gives MainActivity
            // with intent_show_upgrade_view set to true.
            intent = new Intent(context, MainActivity.class).putExtra("intent_show_upgrade_view", true);
            break;
        case -29:
            intent = new Intent(context, MainActivity.class).putExtra("intent_show_finder", true);
            break;
        case -13:
        case -14:
        case -41:
            intent = new Intent(context, MainActivity.class).putExtra("intent_show_sb", true);
            break;
        case -19:
        case -23:
        case -44:
        case -45:
        case -46:
        case -47:
        case -53:
            intent = new Intent(context, MainActivity.class).putExtra("intent_show_pc", true);
            break;
        // Any code not listed, positive ones included, opens the home page.
        default:
            intent = createMainUiIntent(context);
            break;
        }
        // NEW_TASK lets the intent start from a notification, outside any activity task. CLEAR_TOP
        // removes the activities above an already running instance of the target instead of
        // stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
