/*
 * Warns that adding a child will affect device features, choosing its text by whether the settings
 * record a parent sign-in. A signed-in parent sees fixed header and message strings with the info
 * area hidden. Otherwise the message names the product and a bullet list shows what will be
 * removed. The negative button only dismisses, so BaseDialog reports its default BUTTON_NEGATIVE.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.FeatureFlag;
import app.scan.PlatformUtils;

public class DeviceResetWarningDialog extends BaseDialog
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
		final View view = inflater.inflate( R.layout.dialog_layout_device_reset_warning, container );

		final ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
		if( appSettings.getBoolean( ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING ) )
		{
			final TextView txtPrimary = (TextView) view.findViewById( R.id.textPrimary );
			txtPrimary.setText( String.format( getString( R.string.parent_is_adding_the_first_child_popup_header ) ) );
			final TextView txtMessage = (TextView) view.findViewById( R.id.textMessage );
			txtMessage.setText( String.format( getString( R.string.parent_is_adding_a_child__popup_text ) ) );
			final TextView txtInfo = (TextView) view.findViewById( R.id.textInfo );
			txtInfo.setVisibility( View.GONE );
		}
		else
		{
			final TextView txtMessage = (TextView) view.findViewById( R.id.textMessage );
			txtMessage.setText( String.format( getString( R.string.d_child_is_about_to_be_added_sub_header ),
					getString( R.string.product_name ) ) );
			final TextView txtInfo = (TextView) view.findViewById( R.id.textInfo );
			final Context applicationContext = requireContext();
			// Each bullet is added only when it applies: the reset note below Android N, the
			// finder line when that feature flag is on, and the parental-control line when that
			// flag is on. When none applies, the info text is empty.
			final SpannableStringBuilder strBuilder = new SpannableStringBuilder();
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
				PlatformUtils.appendBulletLine( strBuilder, getString( R.string.after_resetting ) );
			if( FeatureFlag.FINDER.isEnabled( applicationContext ) )
				PlatformUtils.appendBulletLine( strBuilder, getString( R.string.find_device_is_about_to_be_removed_text,
						getString( R.string.finder_name ) ) );
			if( FeatureFlag.PARENTAL_CONTROL.isEnabled( applicationContext ) )
				PlatformUtils.appendBulletLine( strBuilder, getString( R.string.parental_control_is_about_to_be_removed_text ) );
			txtInfo.setText( strBuilder );
		}

		// This is the only listener set here; the dialog has no positive action of its own.
		view.findViewById( R.id.button_negative ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View v )
			{
				dismiss();
			}
		} );

		return view;
	}

}
