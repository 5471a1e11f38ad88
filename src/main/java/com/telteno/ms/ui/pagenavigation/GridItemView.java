/*
 * Grid cell made of an icon, a label and an exclamation marker, inflated from a layout into this
 * LinearLayout. The constructor reads the icon and label from XML attributes, binds the child
 * views and prepares two flat tint filters. onDraw then picks the tint, text color and dim alpha
 * from the pressed and dimmed states each time the cell is drawn.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

public class GridItemView extends LinearLayout
{
    /**
     * Resource id of the icon read from XML; -1 marks that the attribute was absent there.
     */
    private int itemImageResId;
    private String text;
    private boolean dimmed;

    private ImageView imageView;
    private TextView textView;

    private int pressedTextColor;
    /**
     * Multiplies every pixel by zero and adds pressedTextColor, so the icon becomes a flat shape
     * of that color with its own alpha kept; normalFilter does the same with another fixed color.
     */
    private ColorFilter pressedFilter;
    private int normalTextColor;
    private ColorFilter normalFilter;

    public GridItemView(Context context)
    {
        this(context, null);
    }

    public GridItemView(Context context, AttributeSet attrs)
    {
        // Uses the grid_item_view_style theme attribute, and falls back to the
        // grid_item_view_style style when the theme does not set it.
        this(context, attrs, R.attr.grid_item_view_style);
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.attrsGroup7, defStyle, R.style.grid_item_view_style);
            itemImageResId = a.getResourceId(R.styleable.attrsGroup7_griditemviewimag, -1);
            text = a.getString(R.styleable.attrsGroup7_griditemviewlabel);
            a.recycle();
        }

        // The child views only exist after inflation, so the lookups and setters below must come
        // after it.
        inflate(getContext(), R.layout.customview_griditemview, this);

        imageView = (ImageView)findViewById(R.id.grid_item_view_image);
        textView = (TextView)findViewById(R.id.autohide_label_textview);

        if (itemImageResId != -1)
            setItemImage(itemImageResId);

        setText(text);

        int[] pressedState = new int[] {android.R.attr.state_pressed};
        StateListDrawable selector = new StateListDrawable();
        // Only the pressed state has an entry, and it is transparent, so no background shows in
        // any state.
        selector.addState(pressedState, getResources().getDrawable(android.R.color.transparent));
        setBackground(selector);

        pressedTextColor = 0xFFB3D9FF;
        pressedFilter = new LightingColorFilter(Color.TRANSPARENT, pressedTextColor);

        normalTextColor = Color.BLACK;
        normalFilter = new LightingColorFilter(Color.TRANSPARENT, 0xFF006CD9);
    }

    public void setItemImage(int resId)
    {
        imageView.setImageResource(resId);
    }

    public void setText(int resId)
    {
        textView.setText(resId);
    }

    public void setText(String text)
    {
        textView.setText(text);
    }

    public void setExclamationVisibility(int newVisibility)
    {
        ((ImageView)findViewById(R.id.grid_item_view_exclamation)).setVisibility(newVisibility);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // While pressed, alpha stays at whatever value the last unpressed draw set.
        if (isPressed())
        {
            imageView.setColorFilter(pressedFilter);
            textView.setTextColor(pressedTextColor);
        }
        else
        {
            imageView.setColorFilter(normalFilter);
            float alpha = dimmed ? 0.4f : 1.0f;
            imageView.setAlpha(alpha);
            textView.setTextColor(normalTextColor);
            textView.setAlpha(alpha);
        }

        super.onDraw(canvas);
    }

    public void setDimmed(boolean dimmed)
    {
        // Only stored; it takes effect at the next onDraw.
        this.dimmed = dimmed;
    }
}
