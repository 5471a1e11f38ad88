/*
 * A button whose read-only state changes only its look; it stays enabled, so clicks still arrive.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that stays clickable when its setting is read-only, so that the click can explain why
 * nothing happens (UiHelper.showDisabledToast).
 */
public class FsmsButton extends Button {
    /** False while the setting behind the button is read-only; the button is then dimmed. */
    boolean enabledState = true;

    public FsmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** See FsmsSettingItem.setEditable for what callers pass. */
    public void setEditable(boolean editable) {
        enabledState = editable;
        // An alpha of 0.4 dims the read-only button. setEnabled is never called, so touch handling
        // is unchanged.
        setAlpha(editable ? 1.0f : 0.4f);
    }
}
