/*
 * Builds every numbered dialog from three tables: kindOf picks the layout and buttons, and titleOf
 * and messageOf give the default texts, which arguments can override or fill. showDialog packs the
 * number into the fragment arguments and adds a new fragment under a tag, replacing whatever was
 * there. onCreateDialog rebuilds the dialog from those arguments, also after recreation. Button
 * presses only record a code in button, and onDismiss delivers that code to the listener once,
 * skipping dismissals caused by a configuration change.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * The app's numbered dialogs. A dialog is shown by its number under a tag, with optional
 * arguments ("title" and "message" replace the texts, "param1" and "param2" fill the message).
 * The listener hears the closing button through onDialogDismissed (2 OK, 1 cancel, 3 the third
 * button, 0 closed without a button) and a picked list row (0-based) through onDialogCancelled.
 */
public class AppDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface IDialogListener {
        void onDialogDismissed(int button, String tag);

        void onDialogCancelled(int item, String tag);
    }

    private static final int KIND_MESSAGE = 0;
    private static final int KIND_CONFIRM = 1;
    private static final int KIND_PROGRESS = 2;
    private static final int KIND_LIST = 3;
    private static final int KIND_EDITOR = 4;
    private static final int KIND_CHOICE = 5;
    private static final int KIND_TIME = 6;

    /** The key editor's dialog number. */
    public static final int DIALOG_KEY_EDITOR = 300;
    private static final int DIALOG_TIME_PICKER = 306;

    /** The text of the key editor; it outlives the dialog so a recreated editor keeps it. */
    private static String editorContent;

    /**
     * The listener is not kept across recreation, and onCreateDialog falls back to the activity
     * when the activity implements the interface.
     */
    private IDialogListener listener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;
    /**
     * This stays 0 until a button is pressed, so a dialog closed any other way reports 0.
     */
    private int button;
    /**
     * Set only for progress dialogs, when onCreateDialog runs, so it is null before that and for
     * every other kind.
     */
    private ProgressBar progressBar;

    /**
     * Shows dialog dialogId and returns the tag it is shown under (a null tag gets one made from
     * the number). A dialog already shown under the tag is replaced without notifying anyone.
     */
    public static String showDialog(int dialogId, Bundle args, String tag, FragmentActivity activity, IDialogListener listener) {
        // A null tag becomes "AppDialog." plus the number, for example AppDialog.200.
        if (tag == null) {
            tag = "AppDialog." + dialogId;
        }
        // The caller's bundle is copied, so adding app_dialog_id never alters it.
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }
        arguments.putInt("app_dialog_id", dialogId);
        AppDialog dialog = new AppDialog();
        dialog.setArguments(arguments);
        dialog.listener = listener;
        FragmentManager manager = activity.getSupportFragmentManager();
        // The old dialog's listener is detached before the dismiss, so the dialog being replaced
        // closes without reporting 0.
        cancel(tag, activity);
        dismiss(tag, activity);
        // State loss is allowed, so this also works after onSaveInstanceState, although a dialog
        // added then can be lost when the activity is restored.
        manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        return tag;
    }

    /** Shows a time picker set to "param1" hours and "param2" minutes. */
    public static String createTimePicker(Bundle params, String tag, FragmentActivity activity, IDialogListener listener,
            TimePickerDialog.OnTimeSetListener timeSetListener) {
        String shownTag = showDialog(DIALOG_TIME_PICKER, params, tag, activity, listener);
        // This runs the pending add now, so the fragment can be found by its tag. The picker reads
        // timeSetListener only when a time is set, so assigning it afterwards still works.
        activity.getSupportFragmentManager().executePendingTransactions();
        AppDialog shown = (AppDialog) activity.getSupportFragmentManager().findFragmentByTag(shownTag);
        if (shown != null) {
            shown.timeSetListener = timeSetListener;
        }
        return tag;
    }

    /** Builds the dialog under tag again, for example for a new configuration. */
    public static void refreshDialog(String tag, FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof AppDialog) {
            AppDialog old = (AppDialog) fragment;
            Bundle args = old.getArguments();
            // A fresh instance gets the same arguments and listener, and the cancel and dismiss
            // inside showDialog close the old one without a report.
            showDialog(args.getInt("app_dialog_id"), args, tag, activity, old.listener);
        }
    }

    /** Shows done of total on the progress dialog under tag. */
    public static void setProgress(String tag, FragmentActivity activity, int done, int total) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A total of 0 or less, or no progress bar yet, leaves the dialog as it is. For 3 of 10,
        // the bar turns determinate at 3 with a maximum of 10.
        if (fragment instanceof AppDialog && ((AppDialog) fragment).progressBar != null && total > 0) {
            ProgressBar bar = ((AppDialog) fragment).progressBar;
            bar.setIndeterminate(false);
            bar.setMax(total);
            bar.setProgress(done);
        }
    }

    /** Detaches the listener of the dialog under tag, so closing it reports nothing. */
    public static void cancel(String tag, FragmentActivity activity) {
        // A null activity makes cancel and dismiss do nothing.
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof AppDialog) {
            ((AppDialog) fragment).listener = null;
        }
    }

    /** Closes the dialog under tag; a listener still attached hears onDialogDismissed with 0. */
    public static void dismiss(String tag, FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof AppDialog) {
            ((AppDialog) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Holds the last text typed in any key editor, even after that editor closed, until reset
     * clears it.
     */
    public static String getEditorContent() {
        return editorContent;
    }

    /** Clears the key editor's text, so the next editor starts empty. */
    public static void reset() {
        editorContent = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A listener set by showDialog is kept, and only a null one falls back to the activity.
        // The time listener follows the same rule.
        if (listener == null && getActivity() instanceof IDialogListener) {
            // recreated by the fragment manager: the hosting activity is the listener
            listener = (IDialogListener) getActivity();
        }
        if (timeSetListener == null && getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
            timeSetListener = (TimePickerDialog.OnTimeSetListener) getActivity();
        }
        Bundle args = getArguments();
        int id = args.getInt("app_dialog_id");
        int kind = kindOf(id);
        if (kind == KIND_TIME) {
            // A missing param1 or param2 reads as 0, so the picker then starts at 00:00.
            return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if (timeSetListener != null) {
                        timeSetListener.onTimeSet(view, hourOfDay, minute);
                    }
                }
            }, args.getInt("param1"), args.getInt("param2"),
                    DateFormat.is24HourFormat(getActivity()));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = args.getString("title");
        // The title argument comes first and the table second, and with neither the title is set
        // to null.
        if (title == null && titleOf(id) != 0) {
            title = getString(titleOf(id));
        }
        builder.setTitle(title);
        String message = args.getString("message");
        if (message == null && messageOf(id) != 0) {
            // The table message is formatted with param1 and param2. An unset parameter becomes
            // null, and a format without placeholders ignores both.
            message = getString(messageOf(id), paramOf(args, "param1"), paramOf(args, "param2"));
        }
        switch (kind) {
        case KIND_PROGRESS:
            progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            builder.setView(progressBar);
            // The user can't close progress dialogs, so they stay until dismiss is called.
            setCancelable(false);
            break;
        case KIND_LIST:
            // Rows report through onClick with their index, which is zero or more.
            builder.setItems(itemsOf(id), this);
            break;
        case KIND_EDITOR:
            EditText editor = new EditText(getActivity());
            editor.setSingleLine(true);
            editor.setFilters(UiHelper.ACTIVATION_CODE_FILTERS);
            // Restores the text typed in any earlier editor until reset clears it.
            editor.setText(editorContent);
            editor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    editorContent = s.toString();
                }
            });
            builder.setView(editor);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            break;
        case KIND_CONFIRM:
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            break;
        case KIND_CHOICE:
            builder.setPositiveButton(R.string.app_dialog_button_store, this);
            builder.setNeutralButton(R.string.app_dialog_button_login, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            break;
        default:
            builder.setPositiveButton(android.R.string.ok, this);
            break;
        }
        // A list dialog gets no message, because in an AlertDialog a message would hide the rows.
        if (kind != KIND_LIST) {
            builder.setMessage(message);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Buttons arrive as negative constants and list rows as their index, so the sign tells
        // them apart.
        if (which >= 0) {
            // a list row: the caller decides whether the dialog closes
            if (listener != null) {
                listener.onDialogCancelled(which, getTag());
            }
            return;
        }
        // Positive gives 2, neutral gives 3, and negative, the only other button, gives 1.
        button = which == DialogInterface.BUTTON_POSITIVE ? 2 : which == DialogInterface.BUTTON_NEUTRAL ? 3 : 1;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        IDialogListener dismissed = listener;
        // a dialog closed only because its activity is being recreated reports nothing
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        // The listener is cleared before the call, so a second dismissal of this instance reports
        // nothing.
        listener = null;
        if (dismissed != null) {
            dismissed.onDialogDismissed(button, getTag());
        }
    }

    /**
     * Resolves a parameter for the message format. An Integer whose top byte, taken by the shift
     * by 24, equals 0x7f is replaced by that string. Any other value, such as 5 or a String,
     * passes through unchanged, and a missing key gives null.
     */
    private Object paramOf(Bundle args, String key) {
        Object value = args.get(key);
        // integer parameters of the feature dialogs are string resources
        if (value instanceof Integer && ((Integer) value) >>> 24 == 0x7f) {
            return getString((Integer) value);
        }
        return value;
    }

    /**
     * Unlisted numbers become plain messages with one OK button; 7, for example, has a message but
     * no progress bar.
     */
    private static int kindOf(int id) {
        switch (id) {
        case 1: case 2: case 3: case 4: case 6: case 8:
            return KIND_PROGRESS;
        case 200: case 201: case 202: case 203: case 209:
            return KIND_CONFIRM;
        case 212:
            return KIND_CHOICE;
        case 304: case 305: case 307:
            return KIND_LIST;
        case DIALOG_KEY_EDITOR:
            return KIND_EDITOR;
        case DIALOG_TIME_PICKER:
            return KIND_TIME;
        default:
            return KIND_MESSAGE;
        }
    }

    /**
     * 0 means there is no table title, and only the error dialogs and the key editor have one.
     */
    private static int titleOf(int id) {
        switch (id) {
        case 101: case 102: case 103: case 104: case 105:
            return R.string.app_dialog_title_error;
        case DIALOG_KEY_EDITOR:
            return R.string.app_dialog_title_key_editor;
        default:
            return 0;
        }
    }

    /**
     * 0 means there is no table message, so numbers such as 300 rely on the message argument or
     * show no message.
     */
    private static int messageOf(int id) {
        switch (id) {
        case 1: return R.string.app_dialog_activating;
        case 2: return R.string.app_dialog_downloading;
        case 3: return R.string.app_dialog_updating;
        case 4: return R.string.app_dialog_deleting;
        case 6: return R.string.app_dialog_purchase_connecting;
        case 7: return R.string.app_dialog_purchase_pending;
        case 8: return R.string.app_dialog_sending_request;
        case 101: return R.string.app_dialog_init_storage;
        case 102: return R.string.app_dialog_init_settings;
        case 103: return R.string.app_dialog_init_database;
        case 104: return R.string.app_dialog_init_previous_version;
        case 105: return R.string.app_dialog_init_failed;
        case 108: return R.string.app_dialog_purchase_failed;
        case 109: return R.string.app_dialog_purchase_not_verified;
        case 110: return R.string.app_dialog_purchase_owned;
        case 111: return R.string.app_dialog_purchase_unavailable;
        case 114: return R.string.app_dialog_install_source;
        case 200: return R.string.app_dialog_confirm_disable;
        case 201: return R.string.app_dialog_confirm_close;
        case 202: return R.string.app_dialog_confirm_download;
        case 203: return R.string.app_dialog_confirm_install;
        case 209: return R.string.app_dialog_confirm_key_change;
        case 212: return R.string.app_dialog_unsubscribe;
        case 604: return R.string.app_dialog_device_lock_disabled;
        case 605: return R.string.app_dialog_purchase_success;
        default: return 0;
        }
    }

    /**
     * Feeds the list kinds: 304 and 305 have fixed rows, and 307 or any other number gets the SMS
     * confirmation labels.
     */
    private CharSequence[] itemsOf(int id) {
        if (id == 304) {
            // SCAN_FREQUENCY 1, 2 and 3 as AntiVirusSettingsActivity labels them
            return new CharSequence[] {getString(2131755227), getString(2131755795), getString(2131755473)};
        }
        // getWeekdays has an empty slot at 0 and Sunday to Saturday at 1 to 7. Copying indexes 1
        // to 7 therefore yields seven locale names, with row 0 as Sunday.
        if (id == 305) {
            // SCAN_DAY 1 to 7
            return Arrays.copyOfRange(new DateFormatSymbols().getWeekdays(), 1, 8);
        }
        return UiHelper.getSmsConfirmedLabels(getResources());
    }
}
