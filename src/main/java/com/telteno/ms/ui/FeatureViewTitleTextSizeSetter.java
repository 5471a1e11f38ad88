/*
 * Shrinks status and feature title text so that the longest single word from a fixed set of title
 * strings fits the view's width, and reuses that size for each style. applyTitleSize returns a
 * cached pixel size when there is one. Otherwise it derives padding and a minimum size from the
 * display's vertical dpi, picks the word with longestWord, and fits it with fitTextSize, either at
 * once or on the first layout if the view is unmeasured. The cache and the padding and minimum
 * values are static and shared by all views; clearCache forces the next call to recompute.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.telteno.ms.R;

import java.util.EnumMap;

class FeatureViewTitleTextSizeSetter {

    private static final int[] titleResIds = {
            R.string.antivirus_title,
            R.string.antivirus_feature_2_title,
            R.string.vpn_text_vpn,
            R.string.more_menu_item_pin_required_title,
            R.string.safe_title
    };

    private static final int[] moreMenuTitleIds = {
            R.string.account_item_title,
            R.string.about_app,
            R.string.title_emergency_call_number
    };

    enum TitleStyle {
        STATUS, FEATURE, MORE_MENU
    };

    private static int textPadding;
    private static int baseTextSizeDp = 16;
    private static int minTextSize;


    /**
     * Holds one pixel size per style; a stored 0 is treated as missing and recomputed.
     */
    private static EnumMap<TitleStyle, Float> cachedTextSizes = new EnumMap<>(TitleStyle.class);

    private static void applyTitleSize(final TitleStyle style, final TextView view) {
        if (cachedTextSizes.get(style) != null && cachedTextSizes.get(style) != 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedTextSizes.get(style));
            return;
        }

        // Both values scale with ydpi/160. At ydpi 320, padding is round(2 × 16) = 32 px and the
        // minimum is round(16 × 2) = 32 px.
        textPadding = Math.round(view.getContext().getResources().getDisplayMetrics().ydpi / 160f * 16f);
        Context context = view.getContext();
        minTextSize = Math.round(baseTextSizeDp * (context.getResources().getDisplayMetrics().ydpi / 160f));

        final String titleText;
        if (TitleStyle.MORE_MENU == style) {
            titleText = longestWord(view.getContext(), moreMenuTitleIds);
        } else {
            titleText = longestWord(view.getContext(), titleResIds);
        }

        // A width of 0 means the view has not been laid out yet. The listener removes itself
        // first, so it fits and caches only once.
        if (view.getMeasuredWidth() == 0) {
            // call adjust size on layout listener
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final float newSize = fitTextSize(view.getTextSize(), view
                                    .getMeasuredWidth(), titleText,
                            view.getTypeface());
                    cachedTextSizes.put(style, newSize);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                }
            });
        } else {
            final float newSize = fitTextSize(view.getTextSize(), view.getMeasuredWidth(), titleText,
                    view.getTypeface());
            cachedTextSizes.put(style, newSize);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
    }

    public static void clearCache() {
        cachedTextSizes.clear();
    }

    public static void setStatusTitleSize(TextView view) {
        applyTitleSize(TitleStyle.STATUS, view);
    }

    public static void setFeatureTitleSize(TextView view) {
        applyTitleSize(TitleStyle.FEATURE, view);
    }

    /**
     * Starts from the view's current pixel size with a bold face and steps down 1 px until the
     * word measures under viewWidth − textPadding or the size reaches minTextSize. For example,
     * with width 300 and padding 32, it stops once the word is narrower than 268 px.
     */
    private static float fitTextSize(float textSize, float viewWidth, String text, Typeface tf) {
        final Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(tf, Typeface.BOLD));
        float measureWidth = paint.measureText(text);
        while (textSize > minTextSize && measureWidth >= viewWidth - textPadding) {
            textSize -= 1.0f;
            paint.setTextSize(textSize);
            measureWidth = paint.measureText(text);
        }
        return textSize;
    }

    /**
     * Words are split on single spaces and only a strictly longer word replaces the current one,
     * so ties keep the first. An empty id array returns "".
     */
    private static String longestWord(Context context, int[] titleResIds) {
        String longestWord = "";
        for (int id : titleResIds) {
            String[] words = context.getString(id).split(" ");
            for (String word : words) {
                if (word.length() > longestWord.length()) {
                    longestWord = word;
                }
            }
        }
        return longestWord;
    }
}
