/*
 * Base cursor-tree adapter for the privacy lists, plus a helper that turns a rating into a tinted
 * indicator image.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

public abstract class ApplicationPrivacyListAdapter extends SimpleCursorTreeAdapter{
    protected final Context context;

    public ApplicationPrivacyListAdapter(Context context,
            String[] groupFrom,
            int[] groupTo,
            String[] childrenFrom,
            int[] childrenTo,
            int groupLayout,
            int childLayout) {

        // No cursor is given yet. The same layout is used for collapsed and expanded groups, and
        // for the last child and the other children.
        super(context, null,
                groupLayout, groupLayout,
                groupFrom, groupTo,
                childLayout,childLayout, childrenFrom, childrenTo);

        this.context = context;
    }

    /**
     * Ratings 1 to 3 each get their own background and tint colour and make the indicator visible.
     * Any other value hides the indicator and frees its space with GONE.
     */
    public static void setRatingIndicator(ImageView ratingIndicator, int rating) {
        switch (rating) {
        case 1:
            ratingIndicator.setBackgroundResource(2131165536);
            // mutate gives this view its own copy of the drawable state, so the tint does not
            // spread to other views using the same resource.
            ratingIndicator.getBackground().mutate().setColorFilter(0xFFFFAB00, PorterDuff.Mode.MULTIPLY);
            ratingIndicator.setVisibility(View.VISIBLE);
            break;
        case 2:
            ratingIndicator.setBackgroundResource(2131165537);
            ratingIndicator.getBackground().mutate().setColorFilter(0xFFFC7B09, PorterDuff.Mode.MULTIPLY);
            ratingIndicator.setVisibility(View.VISIBLE);
            break;
        case 3:
            ratingIndicator.setBackgroundResource(2131165538);
            ratingIndicator.getBackground().mutate().setColorFilter(0xFFFB3636, PorterDuff.Mode.MULTIPLY);
            ratingIndicator.setVisibility(View.VISIBLE);
            break;
        default:
            ratingIndicator.setVisibility(View.GONE);
        }

    }

}
