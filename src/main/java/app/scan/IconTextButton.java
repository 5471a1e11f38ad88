/*
 * Builds a composite row that inflates its own layout with a leading icon, a label and a
 * right-hand action area, then lets one click listener serve the clickable parts. Every
 * constructor runs initViews, so the child view fields are set before any other method uses them.
 */
package app.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class IconTextButton extends LinearLayout {
    View container;
    ImageView iconView;
    ImageView actionView;
    TextView labelView;
    ViewState state;
    private View.OnClickListener clickListener;

    public IconTextButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews();
    }

    public IconTextButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public IconTextButton(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflates with this view as the root, so the findViewById calls below search the children
     * just added.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.icon_text_button, this);
        findViewById(R.id.warning);
        this.iconView = (ImageView) findViewById(R.id.header_icon);
        this.labelView = (TextView) findViewById(R.id.label);
        this.container = findViewById(R.id.right_icon_container);
        this.actionView = (ImageView) findViewById(R.id.action_icon);
    }

    /**
     * The argument is a drawable resource id for the label's left drawable, with 0 meaning none.
     * With no drawable, the label keeps a left inset equal to its drawable padding. With a
     * drawable, that inset is dropped because the drawable padding already spaces the text from
     * the icon.
     */
    final void setIconPadding(int i) {
        if (i == 0) {
            TextView textView = this.labelView;
            textView.setPadding(textView.getCompoundDrawablePadding(), 0, 0, 0);
        } else {
            this.labelView.setPadding(0, 0, 0, 0);
        }
        this.labelView.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
    }

    @Override // android.view.View
    public final void setOnClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        this.container.setOnClickListener(this.clickListener);
        this.iconView.setOnClickListener(this.clickListener);
        ImageView imageView = this.actionView;
        if (imageView != null) {
            imageView.setOnClickListener(this.clickListener);
        }
    }
}
