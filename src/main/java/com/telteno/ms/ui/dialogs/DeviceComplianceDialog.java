/*
 * Asks the user to confirm device compliance, reporting RESULT_OK for confirm and BUTTON_NEGATIVE
 * for cancel through BaseDialog's dismiss handling. For a child profile the dialog is frameless
 * and stretched to fill the screen; otherwise it is a titleless dialog. The message text depends
 * on the arguments, where a boolean under "uifg" chooses between two message strings.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.ActivationState;

public class DeviceComplianceDialog extends BaseDialog implements View.OnClickListener
{
	private View	confirmButton;
	private View	cancelButton;

	/**
	 * The bundle must not be null, since a method is called on it before it is stored as the
	 * arguments.
	 */
	public static DeviceComplianceDialog newInstance( final Bundle argsBundle )
	{
		argsBundle.containsKey( "uifg" );
		final DeviceComplianceDialog fragment = new DeviceComplianceDialog();
		fragment.setArguments( argsBundle );
		return fragment;
	}

	/**
	 * Not cancellable, so only the two buttons close it.
	 */
	public DeviceComplianceDialog()
	{
		setCancelable( false );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
		if( appSettings.getBoolean( ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD ) )
			setStyle( STYLE_NO_FRAME, 0 );
		else
			setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
	}

	@Override
	public void onActivityCreated( final Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		final ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
		// Applied once the dialog and its window exist. The same settings flag as in onCreate
		// decides this, so the frameless style always comes with the full-screen size.
		if( appSettings.getBoolean( ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD ) )
			getDialog().getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.dialog_layout_device_compliance, container );

		confirmButton = view.findViewById( R.id.button_confirm );
		cancelButton = view.findViewById( R.id.button_negative );

		confirmButton.setOnClickListener( this );
		cancelButton.setOnClickListener( this );

		ActivationState.getInstance();
		final Bundle args = getArguments();

		// Without arguments the callout and message keep the layout's text.
		if( null != args )
		{
			final boolean useFreeMessage = args.getBoolean( "uifg", false );
			final String appName = getString( R.string.app_name );

			final TextView callout = (TextView) view.findViewById( R.id.device_compliance_callout );
			callout.setText( getString( R.string.device_compliance_dlg_callout, appName ) );
			final TextView messageText = (TextView) view.findViewById( R.id.device_compliance_message );
			// Both strings take the user label and the app name as format arguments. A missing
			// flag defaults to the non-free message.
			messageText.setText( getString(
					useFreeMessage ? R.string.device_compliance_dlg_message_message_free
							: R.string.device_compliance_dlg_message, getString( R.string.user ), appName ) );
		}

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		if( view.getId() == confirmButton.getId() )
		{
			resultCode = Activity.RESULT_OK;
			resultData = null;
			dismiss();
		}
		else if( view.getId() == cancelButton.getId() )
		{
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null;
			dismiss();
		}
	}

}
