/*
 * Holds shared layout state for a hand-drawn stack of child views. A subclass fills children and
 * calls measureChildren to get the common cell size. It then implements layoutChildren to set
 * width, height, left and top from an anchor, drawChildren to paint, and computeOffset to map a
 * coordinate back to a child index.
 */
package app.scan;

import android.graphics.Canvas;
import android.view.View;

import java.util.List;

/**
 * Base of a view group drawn by hand: it keeps the children, their common measured size, the
 * selected index and the bounds that a subclass computes when laying the children out.
 */
public abstract class StackBase {
    protected List<View> children;
    protected int selectedIndex;
    protected int childWidth;
    protected int childHeight;
    protected int width;
    protected int height;
    protected int left;
    protected int top;

    /**
     * Only stores the index; nothing here redraws or lays out again, and layoutChildren receives
     * its own selectedIndex argument.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Lays the children out beside the anchor point (layoutLeft, layoutTop); subclasses set the
     * bounds and place each child.
     */
    public void layoutChildren(int layoutLeft, int layoutTop, boolean leftToRight, float location, int selectedIndex) {
    }

    public abstract void drawChildren(Canvas canvas);

    /** Index of the child at the given coordinate. */
    protected abstract int computeOffset(int coord);

    /** Measures every child unconstrained; childWidth and childHeight become the largest sizes. */
    protected void measureChildren() {
        // Both sizes are reset first so a size left from an earlier, larger set of children never
        // survives; with no children they stay 0.
        this.childWidth = 0;
        this.childHeight = 0;
        if (this.children == null) {
            return;
        }
        for (View child : this.children) {
            child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            this.childWidth = Math.max(this.childWidth, child.getMeasuredWidth());
            this.childHeight = Math.max(this.childHeight, child.getMeasuredHeight());
        }
    }
}
