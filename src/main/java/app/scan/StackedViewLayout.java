package app.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Lays the children out as a vertical stack, each offset by itemSpacing, and draws the selected
 * child above the others.
 */
public final class StackedViewLayout extends StackBase {

    public interface IndexListener {
        void onSelected(final int index);
    }

    // spacing between items when fully expanded
    private final int itemSpacing;

    public IndexListener listener;

    public StackedViewLayout(Context context) {
        this.itemSpacing = (int) context.getResources().getDimension(2131099841);
    }

    /**
     * The listener hears every call, including one that repeats the current index, and only after
     * the base class has stored the index.
     */
    @Override
    public final void setSelectedIndex(int selectedIndex) {
        super.setSelectedIndex(selectedIndex);

        if (listener != null) {
            listener.onSelected(selectedIndex);
        }
    }

    @Override
    public final void layoutChildren(int layoutLeft, int layoutTop, boolean leftToRight, float location, int selectedIndex) {
        super.layoutChildren(layoutLeft, layoutTop, leftToRight, location, selectedIndex);
        measureChildren();

        // With childHeight 100, itemSpacing 20 and 4 children, the stack is 160 high and the
        // children start at top, +20, +40 and +60.
        this.width = this.childWidth;
        this.height = this.childHeight + itemSpacing * (children.size() - 1);

        // Place the stack 5 px beside the anchor, on the side given by leftToRight
        this.left = layoutLeft + (!leftToRight ? -(this.childWidth + 5) : 5);

        // Center the stack vertically on the anchor
        this.top = layoutTop - (this.height / 2);

        layoutChildrenInternal();
    }

    @Override
    public final void drawChildren(Canvas canvas) {

        if (children == null || selectedIndex < 0) {
            return;
        }

        int saveCount;
        int offsetX;
        int offsetY;

        // Children before the selection draw in ascending order and those after it in descending
        // order, so each overlap favours the child nearer the selection.
        int count = children.size();

        // draw top items
        for (int i = 0; i < selectedIndex; i++) {

            View child = children.get(i);
            // save and restoreToCount keep each child's translate from carrying over to the next
            // child.
            saveCount = canvas.save();

            // translate canvas to left, top of child view
            offsetX = child.getLeft();
            offsetY = child.getTop();
            canvas.translate(offsetX, offsetY);

            child.draw(canvas);

            canvas.restoreToCount(saveCount);
        }

        // draw bottom items
        for (int i = count - 1; i > selectedIndex; i--) {

            View child = children.get(i);
            saveCount = canvas.save();

            // translate canvas to left, top of child view
            offsetX = child.getLeft();
            offsetY = child.getTop();
            canvas.translate(offsetX, offsetY);

            child.draw(canvas);

            canvas.restoreToCount(saveCount);
        }

        // draw the selected item last so it is on top
        View child = children.get(selectedIndex);
        saveCount = canvas.save();

        // translate canvas to left, top of child view
        offsetX = child.getLeft();
        offsetY = child.getTop();
        canvas.translate(offsetX, offsetY);

        child.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected final int computeOffset(int coord) {
        // Maps a y coordinate to a child index by its share of the stack height. With height 160
        // and 4 children, y = top + 80 gives index 2.
        coord = coord - top;

        int offset = (coord * children.size()) / height;
        return offset;
    }

    private void layoutChildrenInternal() {
        if (children == null) {
            return;
        }

        int offset = this.top;
        int count = children.size();
        // Equals itemSpacing when count > 1; a single child gets no step.
        int heightDifference = (count == 1 ? 0 : (this.height - this.childHeight) / (count - 1));

        for (View child : children) {
            int childBottom = offset + this.childHeight;

            child.layout(left, offset, left + childWidth, childBottom);

            offset += heightDifference;
        }

    }
}
