/*
 * Turns a Base64 text into a message and fills in subscription placeholders with the update
 * information stored for the app's context: a formatted code from the version string and the end
 * date.
 */
package app.scan;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import java.text.DateFormat;
import java.util.Date;

public final class SubscriptionPlaceholders {
    public Context context = null;

    public SubscriptionPlaceholders(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the input is not valid Base64, and passes a null decoding through
     * unchanged; otherwise the decoded text gets its placeholders filled in.
     */
    public final String resolve(String str) {
        String decoded;
        try {
            decoded = Base64Codec.decodeToString(str);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return decoded != null ? substitutePlaceholders(decoded) : decoded;
    }

    /**
     * Every occurrence of each placeholder is replaced. The date uses the default locale's date
     * format, and text without placeholders comes back unchanged.
     */
    public final String substitutePlaceholders(String str) {
        FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(this.context);
        Date date = information.getDate();
        String versionString = information.getVersionString();
        DateFormat dateInstance = DateFormat.getDateInstance();
        return str.replace("$(subs_code)", ActivationCodeValidator.format(versionString)).replace("$(subs_end_date)", dateInstance.format(date));
    }
}
