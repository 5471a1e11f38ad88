/*
 * Shows a dialog with an OK button and an underlined link, and records which one was tapped in the
 * inherited resultCode and resultData before dismissing. onCreateView keeps both views in fields
 * and registers this class as their click listener, so onClick can tell them apart by comparing
 * ids.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;

public class SettingsLockedDialog extends BaseDialog implements View.OnClickListener
{
	private TextView linkText;
	private Button okButton;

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
		View rootView = inflater.inflate(2131427412, container);
		okButton = (Button) rootView.findViewById(R.id.start_scan_btn);
		okButton.setOnClickListener(this);
		
		linkText = (TextView) rootView.findViewById(R.id.go_to_settings_link);
		linkText.setOnClickListener(this);
		SpannableString linkStr = new SpannableString(getString(2131755294));
		// The underline runs from 0 to the full length, so the whole text reads as a link.
		linkStr.setSpan(new UnderlineSpan(), 0, linkStr.length(), 0);
		linkText.setText(linkStr);
		
		return rootView;
	}

	@Override
	public void onClick(View view) 
	{
		// The dialog dismisses on every click; a view matching neither id leaves the result fields
		// as they were.
		if(view.getId() == linkText.getId())
		{
			resultCode = -3;
			resultData = null;
		}
		else if(view.getId() == okButton.getId())
		{
			resultCode = -1;
			resultData = null;
		}
		dismiss();
	}

}
