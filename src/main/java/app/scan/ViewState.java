/*
 * Immutable holder of a view's visibility, fixed when constructed; nothing can change it later.
 */
package app.scan;

/**
 * The state a view is bound to; for now only whether it is visible.
 */
public final class ViewState {
    private final boolean visible;

    public ViewState(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
