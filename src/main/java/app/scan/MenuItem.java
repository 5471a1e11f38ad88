/*
 * Plain data holder with package-private fields and no methods. RadialMenu sets and reads the
 * fields directly, so the rules for their values live in that class.
 */
package app.scan;

import android.view.View;

import java.util.List;

/**
 * One wedge of a RadialMenu: the view drawn on it, its place on the ring and an optional sub
 * level or overlay opened from it.
 */
public class MenuItem {
    View view;
    boolean selected;
    /** Leading edge and width of the wedge, in radians. */
    float startAngle;
    float sweep;
    /** Angle added while the ring is animated. */
    float animOffset;
    int innerEdge;
    int outerEdge;
    /** Items of the level opened from this one, or null. */
    List<MenuItem> subItems;
    RadialMenu.MenuOverlay subOverlay;
    boolean hasSubOverlay;
}
