/*
 * Asks the user to enable device administration for the finder feature. The positive button
 * reports RESULT_OK and decline reports BUTTON_NEGATIVE, both through BaseDialog's dismiss
 * handling.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;

public class EnableDeviceAdministratorDialog extends BaseDialog implements View.OnClickListener
{
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.dialog_layout_enable_device_administrator, container );

		final View callout = view.findViewById( R.id.enable_device_administrator_callout );
		// Setting the activated state lets the callout's state-dependent resources show their
		// activated look.
		callout.setActivated( true );

		final TextView message = (TextView) view.findViewById( R.id.enable_device_administrator_dlg_message );
		message.setText( getString( R.string.enable_device_administrator_dlg_message, getString( R.string.finder_name ) ) );
		final View okButton = view.findViewById( R.id.button_positive );
		okButton.setOnClickListener( this );
		final View cancelButton = view.findViewById( R.id.button_decline );
		cancelButton.setOnClickListener( this );

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		// Matches on resource ids directly, so these ids must stay the same as the ones wired in
		// onCreateView.
		if( view.getId() == R.id.button_positive )
		{
			resultCode = Activity.RESULT_OK;
			resultData = null;
			dismiss();
		}
		else if( view.getId() == R.id.button_decline )
		{
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null;
			dismiss();
		}
	}

}
