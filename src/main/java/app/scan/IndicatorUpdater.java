package app.scan;

import android.view.View;

/**
 * Runnable form of the indicator update; it reads controller.listView when run, not when created.
 */
public final class IndicatorUpdater implements Runnable {
    final AlertController controller;
    final View topIndicator;
    final View bottomIndicator;

    IndicatorUpdater(final AlertController que, final View parentView, final View parentView2) {
        this.controller = que;
        this.topIndicator = parentView;
        this.bottomIndicator = parentView2;
    }

    @Override
    public final void run() {
        AlertController.updateScrollIndicators(this.controller.listView, this.topIndicator, this.bottomIndicator);
    }
}
