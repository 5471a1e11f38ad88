/*
 * Lets the user pick extra time in ten-minute steps. On OK it adds that time to the engine's ad
 * hoc allowance and dismisses with RESULT_OK; cancel dismisses with BUTTON_NEGATIVE.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.R;

import app.scan.SettingsStore;
import app.scan.ProtectionManager;

public class AddMoreTimeDialog extends BaseDialog implements View.OnClickListener
{
	private NumberPicker	timePicker;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.dialog_layout_add_more_time, container );

		// OK and Cancel buttons
		view.findViewById( R.id.layoutContainer ).setOnClickListener( this );
		view.findViewById( R.id.buttonOK ).setOnClickListener( this );
		view.findViewById( R.id.button_cancel ).setOnClickListener( this );

		timePicker = (NumberPicker) view.findViewById( R.id.number_picker_time );
		// The picker shows the labels "10" to "60" for indices 0 to 5. onClick parses the selected
		// label back into minutes, so the labels and the index range must stay in step.
		final String[] values = new String[ 6 ];
		for( int i = 0, minutes = 10; i < 6; i++, minutes += 10 )
			values[ i ] = Integer.valueOf( minutes ).toString();
		timePicker.setValue( 0 );
		timePicker.setDisplayedValues( values );
		timePicker.setMaxValue( 5 );
		timePicker.setWrapSelectorWheel( false );
		timePicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		if( view.getId() == R.id.buttonOK )
		{
			// Example: picker index 2 shows "30", which parses to 30 minutes.
			final String sMinutes = timePicker.getDisplayedValues()[ timePicker.getValue() ];
			final int minutes = Integer.parseInt( sMinutes );

			final SettingsStore engine = ProtectionManager.getInstance().getEngine();
			final int adHocTime = engine.getAdHocTime();
			// Time left today is negated, so when usage is over the limit (negative time left) the
			// overrun is added back.
			final int usageOverLimit = -engine.getTimeLeftToday();
			// Minutes are converted to milliseconds by 60 * 1000. Example: ad hoc time 0, 20
			// minutes chosen and time left -300000 give 0 + 1200000 + 300000 = 1500000. The
			// allowance first covers the 5-minute overrun, then grants the full 20 minutes. With
			// positive time left, the same term lowers the sum.
			engine.setAdHocTime( adHocTime + minutes * 60 * 1000 + usageOverLimit );

			resultCode = Activity.RESULT_OK;
			resultData = null;
			dismiss();
		}
		else if( view.getId() == R.id.button_cancel )
		{
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null;
			dismiss();
		}
		else if( view.getId() == R.id.layoutContainer )
			requireContext();
	}

}
