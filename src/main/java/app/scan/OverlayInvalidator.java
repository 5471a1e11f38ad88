/*
 * Acts as DecorActionBar's per-frame animation listener, redrawing the bar container's parent. It
 * also holds a static helper that turns a GMT date string into the seconds still left.
 */
package app.scan;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class OverlayInvalidator implements ViewPropertyAnimatorUpdateListener {
    final DecorActionBar decorActionBar;

    OverlayInvalidator(DecorActionBar decorActionBar) {
        this.decorActionBar = decorActionBar;
    }

    @Override
    public final void onAnimationUpdate(View view) {
        ((View) this.decorActionBar.tabContainer.getParent()).invalidate();
    }

    public OverlayInvalidator() {
        this.decorActionBar = null;
    }

    /** Seconds from {@code date} until the GMT date in {@code value}; 0 if missing, past or unparsable. */
    public static long secondsUntil(Date date, String value) {
        long seconds = 0L;
        if (value != null && value.endsWith("GMT")) {
            // Parsing uses the US locale, so day and month names are read in English whatever the
            // device locale is.
            DateFormat format = new SimpleDateFormat("E, d MMM y k:m:s Z", Locale.US);
            try {
                // The millisecond difference is cut down to whole seconds. For example, a date
                // 90.5 s ahead gives 90, and one in the past is raised to 0.
                seconds = (format.parse(value).getTime() - date.getTime()) / 1000L;
                seconds = Math.max(seconds, 0L);
            } catch (ParseException e) {
                (new Object[1])[0] = value;
            }
        }
        return seconds;
    }
}
