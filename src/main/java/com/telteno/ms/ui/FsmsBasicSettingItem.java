/*
 * Setting row that inflates an icon and a title into itself and styles them from XML attributes,
 * falling back to a default style. All constructors chain to the three-argument one, which must
 * inflate the layout before applyAttributes() touches the child views.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;

/**
 * FsmsBasicSettingItem is wrapper for basic setting like component (icon, setting name)
 */
public class FsmsBasicSettingItem extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;

    public FsmsBasicSettingItem(Context context, AttributeSet attr) {
        this(context, attr, R.attr.fsmsBasicSettingItemStyle);
    }

    public FsmsBasicSettingItem(Context context) {
        this(context, null);
    }

    public FsmsBasicSettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.fsms_basic_setting_item, this);
        titleView = (TextView) findViewById(R.id.fsms_basic_item_title);
        iconView  = (ImageView) findViewById(R.id.fsms_basic_item_icon);
        applyAttributes(attrs, defStyle);
    }

    /**
     * Only attributes that are actually set are read. iconSeparation and iconMargin default to 0
     * and are passed to setBackgroundInset() as right and left, even when attrs is null.
     */
    private void applyAttributes(AttributeSet attrs, int defStyle) {
        int right = 0;
        int left = 0;
        if (attrs != null) {
            TypedArray typedArray = getContext()
                .obtainStyledAttributes(attrs, R.styleable.FsmsBasicSettingItem, defStyle,
                        R.style.FsmsBasicSettingItemDefaultStyle);
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int item = typedArray.getIndex(i);
                switch (item) {
                    case R.styleable.FsmsBasicSettingItem_iconSeparation:
                        right = typedArray.getDimensionPixelSize(item, 0);
                        break;
                    case R.styleable.FsmsBasicSettingItem_iconMargin:
                        left = typedArray.getDimensionPixelSize(item, 0);
                        break;
                    case R.styleable.FsmsBasicSettingItem_styleSwitchTitle:
                        int res = typedArray.getResourceId(item, R.style.SimpleTextView);
                        titleView.setTextAppearance(getContext(), res);
                        break;
                    case R.styleable.FsmsBasicSettingItem_statusText:
                        titleView.setText(typedArray.getString(item));
                        break;
                    case R.styleable.FsmsBasicSettingItem_statusIcon:
                        Drawable drawable = typedArray.getDrawable(item);
                        // A statusIcon that resolves to no drawable hides the icon view.
                        if (drawable != null) {
                            iconView.setImageDrawable(drawable);
                            iconView.setVisibility(View.VISIBLE);
                        } else {
                            iconView.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The TypedArray must be recycled once reading is done.
            typedArray.recycle();
        }
        UiHelper.setBackgroundInset(this, right, left);
    }

    @Override
    public void setEnabled(boolean enabled) {
        iconView.setAlpha(enabled ? 1.0F : 0.3F);
        titleView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

}
