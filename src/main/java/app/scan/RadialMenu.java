/*
 * Draws a fan of item wedges anchored on the left or right screen edge, opened by a touch within
 * splitX of either edge and driven entirely by onTouchEvent. ACTION_DOWN sets center and calls
 * setOpen, which resets state, runs layoutItems to give each item its angle, ring edges and view
 * position, and starts a fan-out animation. ACTION_MOVE turns the touch into an angle and
 * distance, hit-tests with findItemAt and may swap activeItems for a chosen item's subItems
 * through animateSelection; ACTION_UP closes the menu and clicks the chosen view. Touch handling,
 * animator callbacks and onDraw share the selection fields, and moves are ignored while animating
 * is set.
 */
package app.scan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Angles are in radians measured from straight up toward the middle of the screen, so the same
 * numbers serve a menu on either edge; drawing mirrors the canvas when the menu sits on the left
 * edge.
 */
public final class RadialMenu extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Radius of the hub: the first ring starts 2 px beyond it, and moving closer to center than
     * this goes back from a submenu or clears the selection.
     */
    private int innerRadius;
    /**
     * Thickness of a ring and the step between levels; it also sets how far out maxY reaches in
     * ACTION_MOVE.
     */
    private int ringSpacing;
    /**
     * Width of the edge strip that opens the menu; comparing center.x with it also tells which
     * edge the menu is on, since center.x is only ever set to 0 or getWidth().
     */
    private int splitX;
    /**
     * Subtracted from both ring edges in findItemAt, which shifts the hit band inward rather than
     * widening it.
     */
    private int hitTolerance;
    private int levelCount;
    /**
     * Items per ring, indexed by level from 1; addItem only increments index 1, so levelCount is 0
     * before the first item and 1 afterwards.
     */
    private int levelCounts[];

    private Paint itemPaint;
    private Paint selectedPaint;
    private Paint dimPaint;
    private Point center;
    /**
     * One wedge outline shared by every item of the last laid-out level; drawItem rotates the
     * canvas per item instead of building a path for each.
     */
    private Path wedgePath;
    private Drawable centerDrawable;

    private boolean useBackground;
    private boolean open;
    private MenuController controller;
 /*package*/ MenuOverlay overlay = null;
               /**
                * Top-level items in insertion order; activeItems points at this list except while
                * a submenu is shown, and drawItem uses membership here to tell top-level wedges
                * from sub-item wedges.
                */
               List<MenuItem> items;
 /*package*/ List<MenuItem> activeItems;
    /*package*/ MenuItem selectedItem;
    /*package*/ MenuItem pendingItem;
    /*package*/ boolean animating;

    /**
     * Extra layer attached to an item with a sub overlay; it is drawn after the wedges and sees
     * each move and up event before the menu's own hit testing.
     */
    public interface MenuOverlay {
        void draw(Canvas canvas);
        void layout(int centerX, int centerY, boolean showButtonsRight, float swipeAngle, int maxY);
        boolean onTouch(MotionEvent event);

        interface Callback {
            void run();
        }
    };

    public interface MenuController {
        // notifies the controller that the menu opened
        void onMenuOpen();
        // queried when the menu opens
        boolean consumeClose();
    };

    public RadialMenu(Context context) {
        super(context);

        init(context);
    }

    public RadialMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public RadialMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Shared by all three constructors; setWillNotDraw(false) is needed because a FrameLayout
     * skips onDraw by default.
     */
    private void init(Context context) {
        items = new ArrayList<>();
        levelCount = 0;
        levelCounts = new int[5];
        Resources resources = context.getResources();
        innerRadius = (int) resources.getDimension(R.dimen.menu_inner_radius);
        ringSpacing = (int) resources.getDimension(R.dimen.menu_ring_spacing);
        splitX = (int) resources.getDimension(R.dimen.menu_split_x);
        hitTolerance = (int) resources.getDimension(R.dimen.menu_hit_tolerance);

        open = false;
        this.setWillNotDraw(false);
        this.setDrawingCacheEnabled(false);

        center = new Point(0, 0);
        centerDrawable = resources.getDrawable(R.drawable.menu_background);
        itemPaint = new Paint();
        // Three ARGB colors: wedges of top-level items, the highlighted wedge, and wedges of
        // sub-items.
        itemPaint.setColor(0xe02a96bc);
        itemPaint.setAntiAlias(true);
        selectedPaint = new Paint();
        selectedPaint.setColor(0xe0ff8800);
        selectedPaint.setAntiAlias(true);
        dimPaint = new Paint();
        dimPaint.setAntiAlias(true);
        dimPaint.setColor(0xf01a5b73);
    }

    public final void setController(MenuController controller) {
        this.controller = controller;
    }

    public final void setUseBackground(boolean useBackground) {
        this.useBackground = useBackground;
    }

    /**
     * Every item goes on ring 1, so levelCounts[1] tracks items.size().
     */
    public final void addItem(MenuItem item) {
        this.items.add(item);
        this.levelCount = Math.max(this.levelCount, 1);
        this.levelCounts[1]++;
    }

    private void setOpen(boolean val) {
        open = val;
        if (open) {
            animating = false;
            selectedItem = null;
            pendingItem = null;
            overlay = null;

            // Notify the controller this is opening
            if (controller != null) {
                controller.onMenuOpen();
            }

            // Initialize the menu state
            activeItems = items;
            // Clears highlight flags left over from the previous time the menu was open.
            for (final MenuItem item: activeItems) {
                item.selected = false;
                if (item.view != null) {
                    item.view.setSelected(false);
                }
            }

            // Let the controller react to the opening; its answer is not used here.
            if (controller != null) {
                controller.consumeClose();
            }

            // layoutItems has to run before the animator starts, because onAnimationUpdate reads
            // each startAngle; over 160 ms every wedge swings from angle 0 into place.
            layoutItems();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1.0f);
            animator.addUpdateListener(this);
            animator.setDuration(160);
            animator.start();
        }
        // Closing only redraws; onDraw returns early once open is false.
        invalidate();
    }

    final /*package*/ void layoutItems() {
        // Both ring edges are inset by 2 px, from the hub and from the next ring boundary, leaving
        // a gap between rings.
        int outerRadius = innerRadius + ringSpacing - 2;
        int innerRadius = this.innerRadius + 2;
        for (int level = 1 ; level <= levelCount ; level++) {
            // The fan spans 7π/8 starting at π/16; with 4 items each wedge sweeps 7π/32 ≈ 0.687
            // rad, starting at π/16 + k·0.687.
            float wedgeSweep = (float) (7 * Math.PI / 8) / levelCounts[level];
            float sweepOffset = wedgeSweep / 2;
            // angle follows each wedge's middle, where its view is centered; the stored startAngle
            // is taken back by sweepOffset.
            float angle = (float) (Math.PI / 16) + sweepOffset;
            // Given in degrees as 270 minus the sweep plus 1, so buildWedge's arcs span the sweep
            // less 2°, leaving a 1° gap at each side of every wedge.
            wedgePath = buildWedge(
                    (float) (270 - wedgeSweep * 180.0 / Math.PI) + 1,
                    outerRadius, innerRadius, center);
            for (final MenuItem item: activeItems) {
                // Every active item takes the next level-1 slot, so the fan fills exactly 7π/8
                // only when levelCounts[1] equals activeItems.size().
                if (1 == level) {
                    View view = item.view;
                    if (view != null) {
                        view.measure(view.getLayoutParams().width, view.getLayoutParams().height);
                        int measuredWidth = view.getMeasuredWidth();
                        int measuredHeight = view.getMeasuredHeight();

                        // Subtraction binds tighter than <<, so this is (outer - inner) * 2 / 3 +
                        // inner: views sit two thirds of the way out across the ring.
                        int buttonRadius = (outerRadius - innerRadius << 1)/3 + innerRadius;
                        // sin gives the sideways offset and cos the height above center because
                        // angles are measured from straight up.
                        int centerOffset = (int) (buttonRadius * Math.sin(angle));
                        int top = center.y - (int) (buttonRadius * Math.cos(angle)) - measuredHeight / 2;
                        int left;
                        // Opened from the left edge, views go right of center; from the right edge
                        // they go left.
                        if (center.x < splitX) {
                            left = center.x + centerOffset - measuredWidth / 2;
                        } else {
                            left = center.x - centerOffset - measuredWidth / 2;
                        }
                        view.layout(left, top, left + measuredWidth, top + measuredHeight);
                    }

                    item.startAngle = angle - sweepOffset;
                    item.sweep = wedgeSweep;
                    item.innerEdge = innerRadius;
                    item.outerEdge = outerRadius;

                    angle += wedgeSweep;
                }
            }
            // Each further level moves out by one ringSpacing.
            outerRadius += ringSpacing;
            innerRadius += ringSpacing;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (!open) {
            return;
        }
        // The drawable sits just left of center and is vertically centered on it; for the left
        // edge the mirror below flips it onto the screen.
        if (useBackground) {
            int width = centerDrawable.getIntrinsicWidth();
            int height = centerDrawable.getIntrinsicHeight();
            int left = center.x - width;
            int top = center.y - height/2;
            centerDrawable.setBounds(left, top, left + width, top + height);
            int save = canvas.save();
            if (center.x < splitX) {
                // scale(-1, 1) mirrors about x = 0, which is the menu center exactly when the menu
                // opened from the left edge.
                canvas.scale(-1.0f, 1.0f);
            }
            centerDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
        // A pending item outranks the selected one and is drawn after all others, so its wedge
        // stays on top while the other wedges slide onto it.
        MenuItem drawn = selectedItem;
        MenuItem pending = pendingItem;
        if (pending != null) {
            drawn = pending;
        }
        for (final MenuItem item: activeItems) {
            if (item != drawn) {
                drawItem(canvas, item);
            }
        }
        if (drawn != null) {
            drawItem(canvas, drawn);
        }
        // Local copy, so the null check and the draw call use the same overlay.
        MenuOverlay overlay = this.overlay;
        if (overlay != null) {
            overlay.draw(canvas);
        }
    }

    /**
     * Items without a view are skipped completely, wedge included.
     */
    private void drawItem(Canvas canvas, MenuItem item) {
        if (item.view != null) {
            // Net effect: a selected item uses selectedPaint; otherwise top-level items use
            // itemPaint and sub-items dimPaint.
            Paint wedgePaint = itemPaint;
            if (item.selected) {
                wedgePaint = selectedPaint;
            }
            if (items.contains(item)) {
                if (item.selected) {
                    wedgePaint = selectedPaint;
                }
            } else {
                wedgePaint = dimPaint;
                if (item.selected) {
                    wedgePaint = selectedPaint;
                }
            }
            int wedgeCount = canvas.save();
            if (center.x < splitX) {
                canvas.scale(-1.0f, 1.0f);
            }
            // This reduces to rotating by minus the current angle in degrees, turning the shared
            // wedge, built to the left of straight up, counterclockwise into place; under the
            // left-edge mirror both wedge and turn appear clockwise.
            canvas.rotate((float) (270 - (item.startAngle + item.animOffset) * 180.0 / Math.PI) - 270,
                    center.x, center.y);
            canvas.drawPath(wedgePath, wedgePaint);
            canvas.restoreToCount(wedgeCount);

            View view = item.view;
            int viewCount = canvas.save();
            // layoutItems already placed the view with layout(); translating to its position lets
            // it paint onto this canvas.
            canvas.translate(view.getX(), view.getY());
            view.draw(canvas);
            canvas.restoreToCount(viewCount);
        }
    }

    /**
     * The outer arc runs from 269° back to angle and the inner arc returns, each spanning (269 -
     * angle)° in canvas degrees where 270 is straight up; for 4 items angle is 231.625, so each
     * arc spans 37.375°.
     */
    private static Path buildWedge(float angle, int outer, int inner, Point center) {
        final RectF outerBounds = new RectF(center.x-outer, center.y-outer,
                center.x+outer, center.y+outer);
        final RectF innerBounds = new RectF(center.x-inner, center.y-inner,
                center.x+inner, center.y+inner);

        Path path = new Path();
        // forceMoveTo starts a fresh contour at the arc; the next arcTo without it adds a straight
        // side from the outer to the inner arc.
        path.arcTo(outerBounds, 269f, angle - 269, true);
        path.arcTo(innerBounds, angle, 269f - angle);
        path.close();
        return path;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float curX = event.getX();
        float curY = event.getY();
        switch (event.getActionMasked()) {
            case (MotionEvent.ACTION_DOWN):
                // If a down event is on the far left or right to open the menu, enable menu open
                if ((curX > (getWidth() - splitX)) || (curX < splitX)) {
                    int y = (int) curY;
                    if ((int) curX < splitX) {
                        // The center is pinned to the edge itself, at the height of the touch.
                        center.x = 0;
                    } else {
                        center.x = getWidth();
                    }
                    center.y = y;
                    setOpen(true);
                    return true;
                }
                break;
            case (MotionEvent.ACTION_UP):
                if (open) {
                    boolean handled = false;
                    if (overlay != null) {
                        handled = overlay.onTouch(event);
                    }
                    // Captured before clearSelection nulls selectedItem.
                    MenuItem selected = selectedItem;
                    if (!animating) {
                        clearSelection();
                    }
                    setOpen(false);

                    if (!handled && selected != null && selected.view != null) {
                        // While an animation runs only the pending item is clicked; clearSelection
                        // is skipped then, so pendingItem still holds it.
                        if ((selected == pendingItem || !animating)) {
                            selected.view.performClick();
                        }
                    }
                    return true;
                }
                break;
            case (MotionEvent.ACTION_MOVE):
                // Selection cannot change mid-animation because every move is dropped until
                // animating is cleared.
                if (animating) {
                    return false;
                }

                // Angle (x) and distance (y) of the touch point relative to the menu center.
                PointF position = new PointF();
                // adjacent is flipped on the left edge so it always points toward the middle of
                // the screen; a point 100 px in and 100 px above gives distance 141.4 and angle
                // asin(0.707) = π/4, the same point 100 px below gives 3π/4, and opposite == 0
                // keeps π/2 without dividing.
                position.x = (float) (Math.PI / 2);
                float adjacent = center.x - curX;
                if (center.x < splitX) {
                    adjacent = -adjacent;
                }
                float opposite = center.y - curY;
                position.y = (float) Math.sqrt(adjacent * adjacent + opposite * opposite);
                if (opposite > 0) {
                    position.x = (float) (Math.asin(adjacent / position.y));
                } else if (opposite < 0) {
                    position.x = (float) (Math.PI - (Math.asin(adjacent / position.y)));
                }

                // Outer limit of the menu; with one ring it is innerRadius + ringSpacing + 50.
                int maxY = innerRadius + (levelCount * ringSpacing) + 50;
                // An overlay that consumes the move takes precedence over hit testing.
                if (overlay != null && overlay.onTouch(event)) {
                    invalidate();
                    return false;
                }
                if (position.y < innerRadius) {
                    // Moving back into the hub from a submenu slides the sub-items onto
                    // pendingItem, then restores the top-level items and fans them out again from
                    // that angle.
                    if (pendingItem != null) {
                        animating = true;
                        MenuItem sel = selectedItem;
                        if (sel != null) {
                            sel.selected = false;
                            if (sel.view != null) {
                                sel.view.setSelected(false);
                            }
                        }
                        animateSelection(pendingItem, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                for (MenuItem item: activeItems) {
                                    item.animOffset = 0;
                                }

                                activeItems = items;
                                overlay = null;
                                final MenuItem target = pendingItem;
                                if (activeItems != null && target != null) {
                                    // Offsets were just zeroed, so this is the pending item's own
                                    // startAngle; it keeps the same index, and so the same angle,
                                    // in both lists.
                                    final float targetAngle = target.startAngle +
                                            target.animOffset;
                                    ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            for (MenuItem item: activeItems) {
                                                if (item != target) {
                                                    // Runs from the full gap at fraction 0 down to 0, so
                                                    // items spread from the target back to their own
                                                    // angles.
                                                    item.animOffset = (1.0f -
                                                            animation.getAnimatedFraction()) *
                                                            (targetAngle - item.startAngle);
                                                }
                                            }
                                            invalidate();
                                        }
                                    });
                                    animator.setDuration(80);
                                    animator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            for (MenuItem item: activeItems) {
                                                item.animOffset = 0;
                                            }
                                            // Clearing both pendingItem and selectedItem leaves
                                            // the top-level menu with nothing highlighted.
                                            animating = false;
                                            pendingItem = null;
                                            selectedItem = null;
                                        }
                                    });
                                    animator.start();
                                }
                            }
                        });
                    } else if (!animating) {
                        clearSelection();
                        invalidate();
                    }
                    break;
                } else if (position.y > maxY) {
                    // Clear anything selected before closing.
                    clearSelection();
                    // Close the menu
                    setOpen(false);
                    // Rewritten as ACTION_DOWN and handed to the parent, which receives it as the
                    // start of a new gesture.
                    event.setAction(MotionEvent.ACTION_DOWN);
                    if (getParent() != null) {
                        ((ViewGroup) getParent()).dispatchTouchEvent(event);
                    }
                    break;
                }
                // Only a change of item does anything; staying on the highlighted wedge is a
                // no-op.
                MenuItem item = findItemAt(position);
                if (item != null && selectedItem != item) {
                    if (selectedItem != null) {
                        selectedItem.selected = false;
                        if (selectedItem.view != null) {
                            selectedItem.view.setSelected(false);
                        }
                    }
                    playSoundEffect(SoundEffectConstants.CLICK);
                    item.selected = true;
                    if (item.view != null) {
                        item.view.setSelected(true);
                    }
                    overlay = null;
                    selectedItem = item;
                    // Opening a submenu: items slide onto sel, then activeItems is rebuilt with
                    // sel at its own index and every other slot filled in order from sel.subItems,
                    // so subItems needs at least items.size() - 1 entries.
                    if (selectedItem != pendingItem && selectedItem.subItems != null) {
                        final MenuItem sel = selectedItem;
                        animating = true;
                        animateSelection(sel, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    for (MenuItem item: activeItems) {
                                        item.animOffset = 0;
                                    }
                                    activeItems= new ArrayList<MenuItem>(items.size());
                                    int next = 0;
                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i) == sel) {
                                            activeItems.add(sel);
                                        } else {
                                            activeItems.add(sel.subItems.get(next++));
                                        }
                                    }
                                    // Recomputes angles and places the sub-item views in the slots
                                    // the top-level items used.
                                    layoutItems();
                                    final MenuItem target = sel;
                                    if (activeItems != null && target != null) {
                                        final float targetAngle = target.startAngle +
                                                target.animOffset;
                                        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                for (MenuItem item : activeItems) {
                                                    if (item != target) {
                                                        item.animOffset = (1.0f -
                                                                animation.getAnimatedFraction()) *
                                                                (targetAngle - item.startAngle);
                                                    }
                                                }
                                                invalidate();
                                            }
                                        });
                                        animator.setDuration(80);
                                        animator.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                for (MenuItem item : activeItems) {
                                                    item.animOffset = 0;
                                                }
                                                // pendingItem stays set, which lets a later move
                                                // into the hub go back to the top level.
                                                animating = false;
                                            }
                                        });
                                        animator.start();
                                    }
                                }
                            });
                        // Set at once, before the animation ends, so an up event mid-animation
                        // clicks this item and selecting it again while its submenu shows does not
                        // rebuild the list.
                        pendingItem = item;
                    }
                    if (item.hasSubOverlay && item.subOverlay != null && item.view != null) {
                        // The overlay is anchored at the view's top-left corner, or top-right when
                        // the menu is on the left edge.
                        int centerX = item.view.getLeft();
                        if (center.x < splitX) {
                            centerX += item.view.getWidth();
                        }
                        int centerY = item.view.getTop();
                        overlay = item.hasSubOverlay ? item.subOverlay : null;
                        // Passes (startAngle + animOffset + sweep) / 2 as the swipe angle and the
                        // view height as the lower limit.
                        overlay.layout(centerX, centerY, center.x < splitX,
                                (item.startAngle + item.animOffset + item.sweep)/2, getHeight());
                    }
                    invalidate();
                }
                break;
            // A cancelled gesture closes the menu without clicking anything.
            case (MotionEvent.ACTION_CANCEL):
                if (open) {
                    setOpen(false);
                }
                if (!animating) {
                    clearSelection();
                    invalidate();
                }
                break;
        }
        return false;
    }

    /**
     * Over 80 ms each other active item's offset grows to targetAngle - startAngle, so at the end
     * every wedge lies on sel's angle and the listener can swap lists; with a null activeItems or
     * sel nothing runs, the listener included.
     */
    private void animateSelection(MenuItem sel,
                                  Animator.AnimatorListener listener) {
        if (activeItems != null && sel != null) {
            final float targetAngle = sel.startAngle + sel.animOffset;
            final MenuItem target = sel;
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    for (MenuItem item: activeItems) {
                        if (item != target) {
                            item.animOffset = animation.getAnimatedFraction() *
                                    (targetAngle - item.startAngle);
                        }
                    }
                    invalidate();
                }
            });
            animator.setDuration(80);
            animator.addListener(listener);
            animator.start();
        }
    }

    private void clearSelection() {
        MenuItem item = selectedItem;
        if (item != null) {
            item.selected = false;
            if (item.view != null) {
                item.view.setSelected(false);
            }
        }
        // A non-null pendingItem means a submenu is showing, so the top-level list comes back.
        if (pendingItem != null) {
            pendingItem = null;
            activeItems = items;
        }
        selectedItem = null;
        overlay = null;
    }

    /**
     * Returns the first active item whose ring band and current angle range contain the point; the
     * bounds are strict, so a point exactly on a border between wedges matches neither.
     */
    private MenuItem findItemAt(PointF position) {
        for (MenuItem item: activeItems) {
            boolean result =
                    (item.innerEdge - hitTolerance < position.y &&
                            item.outerEdge - hitTolerance > position.y &&
                            item.startAngle + item.animOffset < position.x &&
                            item.startAngle + item.animOffset + item.sweep > position.x);
            if (result) {
                return item;
            }
        }
        return null;
    }

    /**
     * Opening animation: effective angle is startAngle × fraction, so a wedge starting at 0.196
     * rad sits at 0.098 halfway and every wedge begins at straight up.
     */
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        for (MenuItem item: activeItems) {
            item.animOffset = (1.0f - animation.getAnimatedFraction()) * (-item.startAngle);
        }
        invalidate();
    }
}
