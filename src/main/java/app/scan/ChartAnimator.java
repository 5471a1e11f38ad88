/*
 * Holds the horizontal and vertical animation phases, both starting at 1, and an optional listener
 * for animator updates.
 */
package app.scan;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public final class ChartAnimator {
    public float phaseX = 1.0F;
    public float phaseY = 1.0F;
    public ValueAnimator.AnimatorUpdateListener updateListener;

    public ChartAnimator() {
    }

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener updateListener) {
        this.updateListener = updateListener;
    }
}
