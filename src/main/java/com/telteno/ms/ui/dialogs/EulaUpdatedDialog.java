/*
 * Shows the updated-EULA notice with a tappable link and records the choice in the inherited
 * resultCode. The positive button copies LATEST_EULA_VERSION into ACCEPTED_EULA_VERSION and
 * cancels notification -51. Any other button only sets BUTTON_NEGATIVE.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.NotificationHelper;
import app.scan.SecureStorage;

/**
 * Tells that the licence terms changed and links to them. Accepting stores the latest EULA
 * version as the accepted one and removes the EULA notification (-51); Later leaves both.
 */
public class EulaUpdatedDialog extends BaseDialog implements DialogInterface.OnClickListener
{
	@Override
	public Dialog onCreateDialog( final Bundle savedInstanceState )
	{
		// The message string takes the URL as its argument and is parsed as HTML, so the link
		// becomes a span.
		final AlertDialog dialog = new AlertDialog.Builder( getActivity() )
				.setTitle( R.string.notification_eula_updated_title )
				.setMessage( Html.fromHtml( getString( R.string.eula_tip_eula, getString( R.string.eula_url ) ) ) )
				.setPositiveButton( R.string.eula_accept, this )
				.setNegativeButton( R.string.later, this )
				.create();
		// The message TextView can only be looked up once the dialog is shown, so link handling is
		// attached in the show listener. Without LinkMovementMethod the link would not react to
		// taps.
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow( final DialogInterface shown )
			{
				final TextView message = (TextView) dialog.findViewById( android.R.id.message );
				if( message != null )
					message.setMovementMethod( LinkMovementMethod.getInstance() );
			}
		} );
		return dialog;
	}

	@Override
	public void onClick( final DialogInterface dialog, final int which )
	{
		if( which == DialogInterface.BUTTON_POSITIVE )
		{
			final SecureStorage<ApplicationSettings.Key> settings = ApplicationSettings.isBatchEditing();
			settings.putString( ApplicationSettings.Key.ACCEPTED_EULA_VERSION,
					settings.getString( ApplicationSettings.Key.LATEST_EULA_VERSION ) );
			new NotificationHelper( getActivity() ).notificationManager.cancel( -51 );
			// RESULT_OK is -1, the same value as BUTTON_POSITIVE.
			resultCode = Activity.RESULT_OK;
		}
		else
		{
			resultCode = DialogInterface.BUTTON_NEGATIVE;
		}
		resultData = null;
	}
}
