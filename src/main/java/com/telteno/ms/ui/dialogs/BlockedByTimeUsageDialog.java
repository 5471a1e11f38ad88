/*
 * Tells the user that time usage has blocked access. The dialog cannot be cancelled, so it closes
 * only through its two clickable views.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;

import app.scan.ActivationState;

public class BlockedByTimeUsageDialog extends BaseDialog implements View.OnClickListener
{
	public BlockedByTimeUsageDialog()
	{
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
		final View view = inflater.inflate( R.layout.dialog_layout_blocked_by_time_usage, container );

		view.findViewById( R.id.buttonOK ).setOnClickListener( this );
		final View childName = view.findViewById( R.id.child_name );
		ActivationState.getInstance();
		childName.setOnClickListener( this );

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		// Tapping the child name reports RESULT_OK, while the OK button reports BUTTON_NEGATIVE.
		// Callers must read the codes this way, not by the button labels.
		if( view.getId() == R.id.child_name )
		{
			resultCode = Activity.RESULT_OK;
			resultData = null;
			dismiss();
		}
		else if( view.getId() == R.id.buttonOK )
		{
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null;
			dismiss();
		}
	}

}
