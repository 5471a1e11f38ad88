/*
 * Shows bug-fix instructions in a titleless, non-cancellable dialog that closes only through its
 * OK button.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;

public class BugFixInstructionsDialog extends BaseDialog implements View.OnClickListener
{

	public BugFixInstructionsDialog()
	{
		super();
		setCancelable( false );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.dialog_layout_bugfix_instructions, container );

		final Button okButton = (Button) view.findViewById( R.id.buttonOK );
		okButton.setOnClickListener( this );

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		// No result is set here, so BaseDialog passes its default BUTTON_NEGATIVE, or a value
		// restored from saved state, to the listener.
		dismiss();
	}

}
