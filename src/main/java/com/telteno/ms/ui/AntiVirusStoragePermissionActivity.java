/*
 * Asks the user for folder access for the anti-virus scan. On resume the activity shows a dialog
 * whose grant button opens the system folder picker with request code 11. A successful pick with
 * data makes the activity take persistable read/write permission on the returned tree. It then
 * passes the picker's result code back and finishes; declining the dialog instead finishes with
 * RESULT_CANCELED.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.BaseDialog;

public class AntiVirusStoragePermissionActivity extends BaseFullScreenActivity
        implements BaseDialog.DialogResultListener {

    public AntiVirusStoragePermissionActivity() {
        super((byte) 0);
    }

    @Override
    protected final String resolveDialog(String dialogTag) {
        // This screen opens its dialog directly in onPostResume, so no tag resolves here.
        return null;
    }

    @Override
    public final String getScreenName() {
        return "antivirus_storage_permission_activity";
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        isFinishing();

        // The tag check stops a second dialog from being added on each resume or beside one the
        // fragment manager restored; a finishing activity shows none.
        if (getSupportFragmentManager().findFragmentByTag("dialog.storage.permission") == null && !isFinishing()) {
            new AntiVirusStoragePermissionDialog().show(getSupportFragmentManager(), "dialog.storage.permission");
        }
    }

    @Override
    public final void onDialogResult(String id, int which, Bundle args) {
        // Only non-positive results close the screen as cancelled; a positive result leaves it
        // open for the picker's result.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 matches the picker started by the grant button; permission is taken only
        // on success with data.
        if (requestCode == 11 && Activity.RESULT_OK == resultCode && null != data) {
            Uri uri = data.getData();
            int takeFlags = data.getFlags();
            // Keeps only the read and write grant bits, the only ones takePersistableUriPermission
            // accepts; returned flags with both grants plus other bits reduce to read|write.
            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }
        // The caller gets the result code for any request, successful or not, and the screen
        // closes.
        setResult(resultCode);
        finish();
    }

    public static class AntiVirusStoragePermissionDialog extends BaseDialog
            implements View.OnClickListener {

        private Button grantButton;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(1, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated straight into container; the message is formatted with a second string as
            // its argument.
            final View view = inflater.inflate(2131427415, container);

            ((TextView) view.findViewById(R.id.message)).setText(getString(2131755566,
                    new Object[]{getString(2131755114)}));

            grantButton = (Button) view.findViewById(R.id.grant);
            grantButton.setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == grantButton.getId()) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                intent.putExtra("android.intent.extra.client_intent", false);
                // Started from the host activity rather than the fragment, so the result reaches
                // the activity's onActivityResult with request code 11.
                getActivity().startActivityForResult(intent, 11);
            } else {
                // Any other view routed here just closes the dialog.
                dismiss();
            }
        }
    }
}
