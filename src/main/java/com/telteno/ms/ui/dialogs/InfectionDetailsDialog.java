/*
 * Builds its text from the parcelled InfectedFile in the arguments. The title comes from the name
 * argument, and the message is chosen by severity and filled with the infection name and location.
 * The pressed button is reported unchanged as resultCode.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.R;

/**
 * Details of one infection from the infection list (arguments "infectedFile" and
 * "infectedFileName"). "Remove" reports BUTTON_POSITIVE (-1), which makes the list delete it.
 */
public class InfectionDetailsDialog extends BaseDialog implements DialogInterface.OnClickListener {

    /**
     * The arguments must hold both keys, because onCreateDialog reads them without checks.
     */
    public static InfectionDetailsDialog newInstance(Bundle args) {
        final InfectionDetailsDialog dialog = new InfectionDetailsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final InfectedFile file = getArguments().getParcelable("infectedFile");
        // Applications are identified by package name, all other files by path.
        final String location = file.isApplication ? file.packageName : file.path;
        // Severity 1 selects the malware text; every other value uses the unwanted-software text.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("infectedFileName"))
                .setMessage(getString(file.severity == 1 ? R.string.av_details_malware : R.string.av_details_unwanted,
                        file.infectionName, location))
                .setPositiveButton(R.string.av_details_remove, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
    }
}
