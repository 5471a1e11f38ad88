/*
 * Prompts for the security code and checks it against the master password here, so only a
 * yes-or-no flag leaves the dialog, never the code itself. OK, cancel and an optional forgot-code
 * link each dismiss, and each reports its own result through BaseDialog.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;
import com.telteno.ms.settings.FSMSPasswordUtility;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;

public class EnterSecurityCodeDialog extends BaseDialog implements View.OnClickListener
{
	private EditText	securityCodeInput;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.dialog_layout_enter_security_code, container );

		view.findViewById( R.id.buttonOK ).setOnClickListener( this );
		view.findViewById( R.id.button_cancel ).setOnClickListener( this );
		securityCodeInput = (EditText) view.findViewById( R.id.input_security_code );

		final AntiTheftManager atManager = AntiTheftManager.getInstance();
		// The forgot-code link is made visible, underlined and clickable only when remote
		// anti-theft is enabled. Otherwise it keeps its layout visibility.
		if( atManager.getSettings().getBoolean( AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT ) )
		{
			final TextView forgotTextView = (TextView) view.findViewById( R.id.text_forgot_security_code );
			forgotTextView.setOnClickListener( this );
			forgotTextView.setVisibility( View.VISIBLE );

			final SpannableString message = new SpannableString( getText( R.string.forgot_security_code ) );
			message.setSpan( new UnderlineSpan(), 0, message.length(), 0 );
			forgotTextView.setText( message );
		}

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		if( view.getId() == R.id.buttonOK )
		{
			final Bundle resultData = new Bundle();
			// RESULT_OK only means OK was pressed. The listener must read the boolean under
			// "enter_security_code_dlg_is_code_correct" to know whether the code was right.
			resultData.putBoolean( "enter_security_code_dlg_is_code_correct",
					FSMSPasswordUtility.verifyMasterPassword( securityCodeInput.getText().toString() ) );
			resultCode = Activity.RESULT_OK;
			this.resultData = resultData;
		}
		else if( view.getId() == R.id.text_forgot_security_code )
		{
			resultCode = DialogInterface.BUTTON_NEUTRAL;
			resultData = null;
		}

		// Cancel matches neither branch, so it reaches here and dismisses with the default
		// BUTTON_NEGATIVE.
		dismiss();
	}

}
