package com.telteno.ms.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

class TextViewUtilities {

    /**
     * Function to append a clickable image at the end of a given TextView.
     * Three spaces are appended to the trimmed text; the image and the given ClickableSpan are set on the
     * second-to-last one. The text view gets a LinkMovementMethod so that the span receives clicks.
     * @param context        The context used to load the image
     * @param view           TextView to add span
     * @param clickSpan      Span that handles clicks on the image
     */
    static void appendClickableSpan(Context context, TextView view, ClickableSpan clickSpan) {
        // Fetch current view text
        String textViewStr = view.getText().toString().trim();

        // Append spaces at the end of the text, one of them is replaced by the image
        String interactiveText = (textViewStr + "   ");

        SpannableString text = new SpannableString(interactiveText);

        // Add ImageSpan to the second-to-last character
        text.setSpan(new ImageSpan(context, R.drawable.ic_qmark, ImageSpan.ALIGN_BASELINE),
                text.length() - 2, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Add ClickableSpan to the same character
        text.setSpan(clickSpan,
                text.length() - 2, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setMovementMethod(LinkMovementMethod.getInstance());

        // Set the new text
        view.setText(text);
    }
}
