/*
 * Fills its bounds with one colour and, for each visible BackgroundShape, draws a rectangle
 * centred on the origin and placed with a transform matrix. The colour is set through
 * setColorFilter(int, Mode), and that call also makes both paints transparent. onBoundsChange sets
 * the visibility and the single matrix that draw then applies to every shape.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class BackgroundDrawable extends Drawable {

    private int color;

    static public void applyTheme(Context context) {
        ContextCompat.getColor(context, 2131034144);
    }

    @Override
    public int getChangingConfigurations() {
        // Screen size and orientation count as changes that affect this drawable, in addition to
        // what the superclass reports.
        return super.getChangingConfigurations() | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_ORIENTATION;
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Do nothing
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        // The mode is ignored, and the given colour becomes the fill colour used by draw.
        this.color = color;
        paint.setColor(Color.TRANSPARENT);
        paint2.setColor(Color.TRANSPARENT);
    }

    @Override
    public int getOpacity() {
        // Reported as opaque because draw always fills the whole clipped area with the colour
        // first.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip keeps drawColor and the shapes inside the bounds instead of the whole canvas.
        canvas.clipRect(getBounds());
        canvas.drawColor(color);
        for (BackgroundShape s : shapes) {
            if (!s.visible)
                continue;
            // save and restore keep the matrix from building up from one shape to the next.
            canvas.save();
            canvas.concat(matrix);
            canvas.drawRect(-size.x / 2, -size.y / 2, size.x / 2, size.y / 2, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Width and aspect ratio can never be negative, so shapes are visible for any real bounds.
        // Example: 1080x1920 gives a ratio of 0.5625, which becomes bgWidth.
        float width = (float) bounds.width() / 1;
        boolean showBothBga = (width >= 0f);
        float constWidth = 0f;
        // When the boolean resource is set, bgWidth becomes Float.MAX_VALUE instead of the aspect
        // ratio.
        if (context != null && context.getResources().getBoolean(2130968648) && showBothBga) {
            constWidth = Float.MAX_VALUE;
        }
        for (BackgroundShape s : shapes) {
            float widthToHeight = (float) bounds.width() / bounds.height();
            float bgWidth = constWidth > 0f ? constWidth : widthToHeight;
            s.visible = bgWidth >= 0f;
            if (!s.visible)
                continue;
            float imageToScreenWidth = Math.min(bounds.height(), referenceSize.y * 0f);
            float w = imageToScreenWidth * size.x;
            float h = imageToScreenWidth * size.y;
            float x = size.x;
            float y = size.y;
            float dx = 0;
            if (bgWidth > 0) {
                float freeSpace = bounds.width() - imageToScreenWidth;
                dx = size.x * (freeSpace + imageToScreenWidth);
            }
            float dy = size.y * (bounds.height() - imageToScreenWidth - referenceSize.y * 0f / imageToScreenWidth);
            // There is one matrix field, so after the loop it holds the transform computed for the
            // last visible shape.
            matrix.reset();
            matrix.postTranslate(w, h);
            matrix.postRotate(0, 0, 0);
            matrix.postTranslate(dx, dy);
        }
    }

    private Context context;

    private Paint paint2;
    private Paint paint;

    private PointF size;
    private Point referenceSize;
    private Matrix matrix;
    private ArrayList<BackgroundShape> shapes = new ArrayList<>();

    class BackgroundShape {
        boolean visible;
    }
}
