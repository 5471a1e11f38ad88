/*
 * Provides a TextView that tightens its own line spacing when it is built. Also provides a span
 * that puts a given typeface on the paint both when text is measured and when it is drawn, so the
 * measured widths match what is drawn.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose lines sit closer together than the font's own spacing, for headings that wrap.
 */
public class ReducedLineSpacingTextView extends TextView {

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Adds 0 pixels and scales the font's spacing by 0.85. Example: a 20 px line pitch becomes
        // 17 px.
        setLineSpacing(0, 0.85f);
    }

    /**
     * Draws its range in the given typeface; a null typeface (a font asset that failed to load)
     * leaves the text as it is.
     */
    public static class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface typeface;

        public CustomTypefaceSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        /**
         * Measuring and drawing both go through this method, so width calculation and rendering
         * always use the same font.
         */
        private void apply(TextPaint paint) {
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }
    }
}
