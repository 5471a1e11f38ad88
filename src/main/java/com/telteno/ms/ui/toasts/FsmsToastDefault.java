/*
 * Supplies the content for toasts that show a single line of text. Subclasses pass a type and a
 * text to the constructor. When FsmsToast builds the toast, it calls createContentView, which
 * inflates the default layout, fills in the description and hides the two expiry views.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

import app.scan.ActivationState;

abstract class FsmsToastDefault extends FsmsToast {

    private final String text;

    FsmsToastDefault(FsmsToastType type, String text) {
        super(type);
        this.text = text;
    }

    @Override
    protected final View createContentView(Context context, ViewGroup parent) {
        // The parent only supplies layout params and is not attached here, because createContainer
        // adds the returned view to it itself.
        View contents = LayoutInflater.from(context).inflate(R.layout.layout_fsms_toast_default, parent, false);
        // Set the passed values
        if (text != null) {
            // Only reached for a non-null text; with null, the description keeps whatever the
            // layout defines.
            TextView descriptionTextView = contents.findViewById(R.id.description);
            descriptionTextView.setText(text);
        }

        ActivationState.getInstance();
        // These lookups return null when the layout has no view with that id, which the checks
        // below allow for.
        TextView expiresTitle = contents.findViewById(R.id.expires_title);
        TextView expiresContent = contents.findViewById(R.id.expires_content);

        // The expiration texts are always hidden
        if (expiresTitle != null) {
            expiresTitle.setVisibility(View.GONE);
        }

        if (expiresContent != null) {
            expiresContent.setVisibility(View.GONE);
        }

        return contents;
    }
}
