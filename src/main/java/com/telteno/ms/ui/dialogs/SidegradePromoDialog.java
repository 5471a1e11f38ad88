/*
 * Shows a promo dialog whose title is built from three strings, a learn-more button, and an
 * optional cancel button. The learn-more button sets resultCode to -1 and tries to open a view
 * intent before dismissing; cancel sets -2. A boolean extra on the host activity's intent decides
 * whether cancel appears. Tablets get the frameless style, and once the activity is created its
 * window is stretched to full screen.
 */
package com.telteno.ms.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

import app.scan.ActivationState;

public class SidegradePromoDialog extends BaseDialog
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(UiHelper.isTablet(getActivity()))
		{
			// no frame
			setStyle(2, 0);
		}
		else
		{
			// no title
			setStyle(1, 0);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if(UiHelper.isTablet(getActivity()))
        {
        	// On tablets it is the host activity's window, not the dialog's, that is set to match
        	// parent in both directions; the null check skips this when no window is attached.
        	Window window = requireActivity().getWindow();
            if(window != null)
            {
            	window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The extra defaults to true, so the cancel button is shown unless the launching intent
		// passes false explicitly.
		boolean showLaterButton = getActivity().getIntent()
				.getBooleanExtra("com.telteno.EXTRA_SHOULD_SHOW_LATER_BUTTON", true);
		
		View rootLayout = inflater.inflate(2131427414,container);
		
		TextView title = (TextView) rootLayout.findViewById(R.id.sidegrade_promo_title);
		// The title is one format string filled with two other strings as its arguments.
		title.setText(getString(2131755686,getString(2131755114),getString(2131755632)));
		Button learnMoreButton = (Button) rootLayout.findViewById(R.id.free_full_version_button);
		
		
		learnMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SidegradePromoDialog.this.resultCode = -1;
				SidegradePromoDialog.this.resultData = null;
				
				ActivationState.getInstance();
				Intent browserIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(""));
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// If no activity can handle the intent, the exception is swallowed, so the result
				// stays -1 and the dialog still dismisses.
				try
				{
					SidegradePromoDialog.this.getContext().startActivity(browserIntent);
				}
				catch(ActivityNotFoundException exc){}
				
				SidegradePromoDialog.this.dismiss();
			}
		});
		
		Button cancelBtn = (Button) rootLayout.findViewById(R.id.cancel_button);
		if(showLaterButton)
		{
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SidegradePromoDialog.this.resultCode = -2;
					SidegradePromoDialog.this.resultData = null;
					SidegradePromoDialog.this.dismiss();
				}
			});
		}
		else
		{
			// GONE removes the button from layout entirely, and no listener is attached, so learn
			// more is the only button left.
			cancelBtn.setVisibility(View.GONE);
		}
		
		return rootLayout;
	}

}
