/*
 * Shows a titleless dialog about accessibility use with OK and cancel buttons. Each button records
 * a result code and dismisses, and BaseDialog's dismiss handling then passes that code to the
 * nearest listening parent fragment or activity. The buttons are kept in fields so onClick can
 * compare the clicked view's id against theirs.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;

public class AccessibilityInfoDialog extends BaseDialog implements View.OnClickListener
{
	private Button	okButton;
	private View	cancelButton;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.dialog_layout_accessibility, container );

		okButton = (Button) view.findViewById( R.id.buttonOK );
		cancelButton = view.findViewById( R.id.button_cancel );

		okButton.setOnClickListener( this );
		cancelButton.setOnClickListener( this );

		final TextView callout = (TextView) view.findViewById( R.id.layout_callout );
		callout.setActivated( true );
		final TextView message = (TextView) view.findViewById( R.id.text_content );
		// The header is formatted with the app name and the OK button's own label, so the message
		// names the button exactly as it is displayed.
		message.setText( getString( R.string.accessibility_dlg_header, getString( R.string.app_name ),
				okButton.getText() ) );

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		if( view.getId() == okButton.getId() )
		{
			resultCode = Activity.RESULT_OK;
			resultData = null;
			dismiss();
		}
		else if( view.getId() == cancelButton.getId() )
		{
			// Cancel reports BUTTON_NEGATIVE. That is the same value BaseDialog starts with, so
			// the listener gets the same code as when the dialog is dismissed without any choice.
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null;
			dismiss();
		}
	}

}
