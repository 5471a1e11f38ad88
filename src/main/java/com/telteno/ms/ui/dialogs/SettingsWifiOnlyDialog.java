/*
 * Offers two buttons: turning on sets resultCode to -1 and cancelling sets it to -2, with
 * resultData cleared in both cases before the dialog dismisses.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteno.ms.R;

public class SettingsWifiOnlyDialog extends BaseDialog implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title
		setStyle(1, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(2131427413, container);
		
		Button btnTurnOn = (Button) rootView.findViewById(R.id.btn_turn_on);
		Button btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
		
		btnTurnOn.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View view) 
	{
		// Ids are compared directly against the resource constants, so no view fields are kept; a
		// click from any other view neither sets a result nor dismisses.
		if(view.getId() == R.id.btn_turn_on)
		{
			resultCode = -1;
			resultData = null;
			dismiss();
		}
		else if(view.getId() == R.id.btn_cancel)
		{
			resultCode = -2;
			resultData = null;
			dismiss();
		}
	}

}
