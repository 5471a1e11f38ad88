/*
 * Tells the user an application is blocked, showing that app's icon and label looked up from the
 * package name in the arguments. When the settings record a sign-in, the sign-in button is hidden
 * and a generic blocked notice replaces the per-app text. The sign-in button reports RESULT_OK
 * through BaseDialog's dismiss handling. The OK button just dismisses, leaving the inherited
 * result code.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

public class ApplicationBlockedDialog extends BaseDialog implements View.OnClickListener
{

	private Button	signInButton;

	/**
	 * Callers supply the arguments bundle with the package name under the key read back in
	 * onViewCreated. A null bundle fails at the getString call.
	 */
	public static ApplicationBlockedDialog newInstance( final Bundle arguments )
	{
		final ApplicationBlockedDialog instance = new ApplicationBlockedDialog();
		TextUtils.isEmpty( arguments.getString( "o8e8f b,mru8o" ) );
		instance.setArguments( arguments );
		return instance;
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
		final View view = inflater.inflate( R.layout.dialog_layout_application_blocked, container );

		final View okButton = view.findViewById( R.id.button_ok );
		okButton.setOnClickListener( this );

		signInButton = (Button) view.findViewById( R.id.button_sign_in );
		signInButton.setOnClickListener( this );

		final ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
		// Signed-in users get no sign-in option; for everyone else the button stays visible.
		if( appSettings.getBoolean( ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING ) )
			signInButton.setVisibility( View.GONE );
		else
			signInButton.setOnClickListener( this );

		return view;
	}

	@Override
	public void onViewCreated( final View view, final Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		// The app details are filled in once the view exists, so lookups on the inflated layout
		// succeed here.
		final PackageManager packageManager = requireContext().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try
		{
			if( getArguments() != null )
				applicationInfo = packageManager
						.getApplicationInfo( getArguments().getString( "o8e8f b,mru8o" ), 0 );
		}
		catch( final PackageManager.NameNotFoundException e )
		{
			// no-op
		}
		// If the package is not found or no arguments were given, applicationInfo stays null and
		// the icon and text keep the layout's defaults.
		if( applicationInfo != null )
		{
			final ImageView blockedAppIcon = (ImageView) view.findViewById( R.id.icon_blocked_app );
			blockedAppIcon.setImageDrawable( packageManager.getApplicationIcon( applicationInfo ) );

			final TextView message = (TextView) view.findViewById( R.id.text_blocked_app );
			final ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
			if( appSettings.getBoolean( ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING ) )
			{
				message.setText( getString( R.string.notice_pc_applications_blocked ) );
			}
			else
				message.setText( getString( R.string.application_blocked_dlg_header,
						packageManager.getApplicationLabel( applicationInfo ).toString() ) );
		}
	}

	@Override
	public void onClick( final View view )
	{
		// Any click other than sign-in dismisses with the result code already set, normally the
		// inherited BUTTON_NEGATIVE.
		if( view.getId() == signInButton.getId() )
		{
			resultCode = Activity.RESULT_OK;
			resultData = null;
		}
		dismiss();
	}

}
