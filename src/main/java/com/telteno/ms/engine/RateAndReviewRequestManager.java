/*
 * Moves one stored status through 0, 1 and 2. requestReviewIfEligible goes from not requested to
 * pending, and takePendingRequest, called by the startup dialog provider, goes from pending to
 * done. Both are synchronized on the class, so each read and the write that follows it are never
 * interleaved between the two.
 */
package com.telteno.ms.engine;

import com.telteno.ms.settings.ApplicationSettings;

/**
 * Asks the user once for a store review, after the app has visibly protected them. The state is
 * kept in RATE_AND_REVIEW_REQUEST_STATUS: never asked, asked at the next start, or done.
 */
public final class RateAndReviewRequestManager {
    static final int STATUS_NOT_REQUESTED = 0;
    static final int STATUS_PENDING = 1;
    static final int STATUS_DONE = 2;

    private RateAndReviewRequestManager() {
    }

    /**
     * Marks the review request for the next start of the main screen, unless it was asked for
     * before.
     */
    public static synchronized void requestReviewIfEligible() {
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        // Acts only from 0, so a pending or done request is left as it is and repeated calls ask
        // at most once.
        if (settings.getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS) == STATUS_NOT_REQUESTED) {
            settings.putInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, STATUS_PENDING);
        }
    }

    /**
     * True once for a pending request: the request counts as done from then on.
     */
    static synchronized boolean takePendingRequest() {
        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        if (settings.getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS) != STATUS_PENDING) {
            return false;
        }
        // Marked done before returning true, so the user is not asked again even if the dialog
        // never appears.
        settings.putInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, STATUS_DONE);
        return true;
    }
}
