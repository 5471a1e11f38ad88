/*
 * Shows a titleless info dialog about enabling location services, with a message naming the
 * product. Pressing its single button reports RESULT_OK through BaseDialog.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;

public class EnableLocationServicesDialog extends BaseDialog implements View.OnClickListener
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
		final View view = inflater.inflate( R.layout.dialog_layout_enable_location_services_info, container );

		final View callout = view.findViewById( R.id.enable_location_services_callout );
		callout.setActivated( true );
		final String productName = getString( R.string.product_name );
		final TextView message = (TextView) view.findViewById( R.id.enable_location_services_message );
		message.setText( getString( R.string.enable_location_services_info_dlg_message, productName ) );
		final View okButton = view.findViewById( R.id.button_positive );
		okButton.setOnClickListener( this );

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		// Only the positive button has a listener. Other dismissals, such as back, keep the
		// default BUTTON_NEGATIVE.
		if( view.getId() == R.id.button_positive )
		{
			resultCode = Activity.RESULT_OK;
			resultData = null;
			dismiss();
		}
	}

}
