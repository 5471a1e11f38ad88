/*
 * An AutoCompleteTextView that also carries a package-visible state value and one optional
 * listener. setStateListener replaces any earlier listener.
 */
package app.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The text field of a search bar; state is the field's current state, which its StateListener
 * hears.
 */
public class ActionView extends AutoCompleteTextView {
    /**
     * Package-private, so other classes in app.scan read and set it directly.
     */
    int state;
    private StateListener stateListener;

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }
}
