/*
 * A setting row that keeps its layout title and rebuilds its text whenever a description is set,
 * with the description drawn smaller on a second line. setEditable only changes how the row looks.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A setting row: its title (android:text), an optional description line under it and, for
 * toggles, a check mark (android:checkMark). A click does not toggle it; the screen stores the new
 * value and sets the mark.
 */
public class FsmsSettingItem extends CheckedTextView {
    /**
     * False while the administrator has made the setting read-only: the row is dimmed and a click
     * only shows a toast (UiHelper.showDisabledToast).
     */
    boolean enabledState = true;
    /**
     * Captured once from android:text in the constructor, so repeated setDescription calls rebuild
     * from the bare title instead of stacking descriptions.
     */
    private final CharSequence title;

    public FsmsSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = getText();
    }

    public void setDescription(String description) {
        // A null or empty description shows the title alone.
        if (TextUtils.isEmpty(description)) {
            setText(title);
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(title).append('\n');
        // For example, with title "Scan" and description "Daily", start is 5 and the text
        // "Scan\nDaily" is 10 long, so characters 5 to 10 are drawn at 85 percent size.
        int start = text.length();
        text.append(description);
        text.setSpan(new RelativeSizeSpan(0.85f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
    }

    /**
     * Callers pass ReadOnlyKeyStore.isEditable(key): true before any read-only list is stored.
     */
    public void setEditable(boolean editable) {
        enabledState = editable;
        setAlpha(editable ? 1.0f : 0.4f);
    }
}
