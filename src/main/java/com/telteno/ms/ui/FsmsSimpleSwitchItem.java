/*
 * A switch row whose own listener interface hands over the item itself instead of the
 * CompoundButton.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * A setting row with its title (android:text) and a switch. The listener hears every change of
 * the checked state, including those made by setChecked.
 */
public class FsmsSimpleSwitchItem extends Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FsmsSimpleSwitchItem itemView, boolean isChecked);
    }

    public FsmsSimpleSwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the listener in a platform listener. A Switch holds only one, so this replaces any
     * listener set before. The listener must not be null, or the first change would throw.
     */
    public void setOnCheckedChangedListener(final OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckedChanged(FsmsSimpleSwitchItem.this, isChecked);
            }
        });
    }
}
