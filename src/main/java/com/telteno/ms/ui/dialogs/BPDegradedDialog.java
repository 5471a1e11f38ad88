/*
 * Warns that browser protection is out of sync. The message lists the default browser's package
 * and, if enabled, Chrome's package, each on its own line, and names the settings action. If
 * neither browser is found, the dialog dismisses itself during view creation. The close button
 * sets no result, so BaseDialog reports its default.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import app.scan.DeviceIdentifier;

public class BPDegradedDialog extends BaseDialog implements View.OnClickListener
{
	private TextView	messageView;
	private Button		okButton;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.dialog_layout_bp_out_of_sync, container );

		messageView = (TextView) view.findViewById( R.id.layout_message );
		okButton = (Button) view.findViewById( R.id.button_close );
		okButton.setOnClickListener( this );

		final Context context = MobileSecurityApplication.getInstance();
		final String browser = PackageUtility.getDefaultBrowser( context );
		String chrome = null;
		if( DeviceIdentifier.isPackageEnabled( context, "com.android.chrome" ) ) //$NON-NLS-1$
			chrome = "com.android.chrome"; //$NON-NLS-1$
		// With no default browser and no enabled Chrome there is nothing to list. The dialog
		// therefore removes itself, while still returning the inflated view.
		if( null == browser && null == chrome )
			// no supported browser
			dismissAllowingStateLoss();
		else
		{
			// Example: default browser "b" with Chrome enabled gives "b\ncom.android.chrome\n". A
			// null or empty entry is skipped.
			final StringBuffer buf = new StringBuffer();
			if( !TextUtils.isEmpty( browser ) )
				buf.append( browser ).append( "\n" );
			if( !TextUtils.isEmpty( chrome ) )
				buf.append( chrome ).append( "\n" );
			final String message = getString( R.string.dialog_bp_out_of_sync, buf.toString(),
					getString( R.string.go_to_settings ) );
			messageView.setText( message );
		}

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		if( view.getId() == okButton.getId() )
			dismissAllowingStateLoss();
	}

}
