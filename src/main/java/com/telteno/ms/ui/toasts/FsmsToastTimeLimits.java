/*
 * Shows the time limits toast, whose description includes the minute count passed to the
 * constructor.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

public class FsmsToastTimeLimits extends FsmsToast {

    private final int timeLimit;

    public FsmsToastTimeLimits(int timeLimitinMinutes) {
        super(FsmsToastType.TOAST_TIME_LIMITS);
        this.timeLimit = timeLimitinMinutes;
    }

    @Override
    protected final View createContentView(Context context, ViewGroup parent) {
        View contents = LayoutInflater.from(context).inflate(R.layout.layout_fsms_toast_time_limits, parent, false);

        TextView descriptionTextView = contents.findViewById(R.id.description);
        // The minutes fill the format argument of the string resource; for example, 15 places the
        // number 15 in the text.
        String description = context.getString(R.string.dnp_almost_end_today_tp_active_text, timeLimit);
        descriptionTextView.setText(description);
        return contents;
    }
}
