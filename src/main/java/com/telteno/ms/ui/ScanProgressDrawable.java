/*
 * Fills the bounds with the track paint, then draws a left-aligned rectangle with the progress
 * paint. Its width is the level's share of 10000. Alpha and colour filter are applied to both
 * paints alike.
 */
package com.telteno.ms.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Progress drawable of the anti-virus grid item's scan bar: a grey track and a blue part as wide
 * as the level (0 to 10000, which ProgressBar sets from the progress).
 */
public class ScanProgressDrawable extends Drawable {
    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();

    public ScanProgressDrawable() {
        trackPaint.setColor(0xFFDADCE0);
        progressPaint.setColor(0xFF0A6FD6);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, trackPaint);
        // Example: bounds 200 px wide starting at 0, at level 2500, give right = 0 + 200 * 2500 /
        // 10000 = 50. Dividing by 10000f keeps the fraction instead of truncating it.
        float right = bounds.left + bounds.width() * getLevel() / 10000f;
        canvas.drawRect(bounds.left, bounds.top, right, bounds.bottom, progressPaint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells the caller the look changed, and invalidateSelf asks for a redraw.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because setAlpha can make both paints less than opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
