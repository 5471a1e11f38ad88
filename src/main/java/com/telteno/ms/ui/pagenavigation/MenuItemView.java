/*
 * Menu row with a label, an optional icon and a status marker, inflated from a layout. The
 * constructor reads the image, text and a selectable flag from XML; a missing image hides the
 * divider, leaves iconView null and switches the label to the overlay color. onDraw picks the
 * label color with pressed taking priority over selected, and selected over the default, then
 * applies the dim alpha to every child view it holds.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

public class MenuItemView extends LinearLayout
{
    /**
     * Read from the selecable attribute; false when it is not set.
     */
    final boolean selectable;
    private final ImageView iconView;
    private final TextView textView;
    private final ImageView statusView;
    /**
     * Fixed in the constructor: black when there is an icon, the overlay color when there is none.
     */
    private final int defaultTextColor;
    private boolean dimmed;

    public MenuItemView(Context context)
    {
        this(context, null, R.attr.menuItemStyle);
    }

    public MenuItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.menuItemStyle);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attrsGroup8, 0, 0);
        // -1 marks an absent image attribute and drives the branch below.
        final int imageResoureceId = a.getResourceId(R.styleable.attrsGroup8_smartshield_main_menu_item_image, -1);
        final String buttonText = a.getString(R.styleable.attrsGroup8_smartshield_main_menu_item_text);
        selectable = a.getBoolean(R.styleable.attrsGroup8_smartshield_main_menu_item_selecable, false);

        a.recycle();

        inflate(context, R.layout.customview_menuitem, this);

        // Init
        this.textView = (TextView)findViewById(R.id.menu_item_label);
        // Without an image the icon view is never bound, so every later use of iconView must check
        // for null, as onDraw does.
        if (imageResoureceId == -1)
        {
            findViewById(R.id.divider).setVisibility(GONE);
            defaultTextColor = UiHelper.getOverlayColor(); // Overlay text color
            this.iconView = null;
        }
        else
        {
            defaultTextColor = Color.BLACK; // Default text color
            this.iconView = (ImageView)findViewById(R.id.menu_item_icon);
            this.iconView.setImageResource(imageResoureceId);
        }

        this.textView.setText(buttonText);

        statusView = (ImageView)findViewById(R.id.status);

        int[] pressedState = new int[] {android.R.attr.state_pressed};
        StateListDrawable selector = new StateListDrawable();
        selector.addState(pressedState, getResources().getDrawable(android.R.color.transparent));
        setBackground(selector);
    }

    public void setStatus(boolean enabled)
    {
        // INVISIBLE rather than GONE keeps the marker's space, so the row does not shift.
        statusView.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isPressed())
        {
            textView.setTextColor(0xFFB3D9FF);
        }
        else if (isSelected())
        {
            textView.setTextColor(0xFF006CD9);
        }
        else
        {
            textView.setTextColor(defaultTextColor);
        }

        // The dim alpha applies in every state, pressed included: 0.4 when dimmed, otherwise 1.
        float alpha = dimmed ? 0.4f : 1.0f;
        textView.setAlpha(alpha);

        if (iconView != null)
            iconView.setAlpha(alpha);

        statusView.setAlpha(alpha);

        super.onDraw(canvas);
    }

    public void setDimmed(boolean dimmed)
    {
        // The new alpha is applied by the next onDraw.
        this.dimmed = dimmed;
        requestLayout();
    }

}
