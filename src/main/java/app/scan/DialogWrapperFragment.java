/*
 * Shows an existing Dialog through a DialogFragment, so the fragment manager handles its display.
 * newInstance clears the dialog's own cancel and dismiss listeners, then stores the dialog and the
 * optional cancel listener. onCreateDialog hands back the stored dialog, and onCancel passes the
 * cancellation on to the listener.
 */
package app.scan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment that displays a given dialog and forwards its cancellation
 * to an optional listener.
 */
public final class DialogWrapperFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no stored dialog, showsDialog is turned off, so the fragment does not try to show a
        // dialog window.
        if (dialog == null) {
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialogInterface);
        }
    }

    public static DialogWrapperFragment newInstance(
            Dialog dialog, DialogInterface.OnCancelListener listener) {
        DialogWrapperFragment fragment = new DialogWrapperFragment();
        // A null dialog throws before any listener is cleared or stored.
        if (dialog == null) {
            throw new NullPointerException("Cannot display null dialog");
        }
        ((Dialog) dialog).setOnCancelListener(null);
        ((Dialog) dialog).setOnDismissListener(null);
        fragment.dialog = (Dialog) dialog;

        if (listener != null) {
            fragment.cancelListener = listener;
        }
        return fragment;
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
