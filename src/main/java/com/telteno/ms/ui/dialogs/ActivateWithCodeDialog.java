/*
 * Collects an activation code and reports it through BaseDialog's dismiss callback. The activate
 * button stays disabled until the whole input matches the activation-code pattern, which is
 * re-checked on every edit. Clicking it puts the code into the result bundle under
 * "activation_dlg_subs_code" with RESULT_OK. Cancel reports BUTTON_NEGATIVE. The optional
 * subscription link opens a URL and leaves the dialog open.
 */
package com.telteno.ms.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

import app.scan.ActivationState;

public class ActivateWithCodeDialog extends BaseDialog implements View.OnClickListener
{
	private Button		activateButton;
	private EditText	codeInput;

	/**
	 * The instance is retained across configuration changes and cannot be cancelled by back or an
	 * outside touch, so it closes only through its own buttons.
	 */
	public ActivateWithCodeDialog()
	{
		super();
		setRetainInstance( true );
		setCancelable( false );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NO_FRAME, R.style.FSDialogWhiteFrame );
	}

	@SuppressLint( "InflateParams" )
	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState )
	{
		// Inflated without a parent, so the layout's root parameters are not resolved against a
		// container.
		final View view = inflater.inflate( R.layout.dialog_layout_activate_with_code, null );
		ActivationState.getInstance();

		view.findViewById( R.id.buttonCancel ).setOnClickListener( this );

		activateButton = (Button) view.findViewById( R.id.buttonActivateSubscription );
		activateButton.setOnClickListener( this );
		// Starts disabled because the input is empty; the watcher below is what enables it.
		activateButton.setEnabled( false );

		codeInput = (EditText) view.findViewById( R.id.editText_subscription_code );
		codeInput.setFilters( UiHelper.ACTIVATION_CODE_FILTERS );
		codeInput.addTextChangedListener( new TextWatcher() {

			public void afterTextChanged( final Editable s )
			{
			}

			public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after )
			{
			}

			public void onTextChanged( final CharSequence s, final int start, final int before, final int count )
			{
				// The entire text must match, not just a prefix, so a partial code keeps the
				// button disabled.
				activateButton.setEnabled( UiHelper.ACTIVATION_CODE_PATTERN.matcher(
						codeInput.getText().toString() ).matches() );
			}
		} );


		// subscription link
		final TextView subscriptionLinkView = (TextView) view.findViewById( R.id.link_to_subscription_portal );
		ActivationState.getInstance();
		// The link is hidden when activation is disabled or the subscription URL string is empty.
		// Otherwise its text is underlined and made clickable.
		if( !ActivationState.isEnabled() || getString( R.string.subscription_url ).isEmpty() )
			subscriptionLinkView.setVisibility( View.GONE );
		else
		{
			final SpannableString subscriptionText = new SpannableString(
					getText( R.string.subscription_url ) );
			subscriptionText.setSpan( new UnderlineSpan(), 0, subscriptionText.length(), 0 );
			subscriptionLinkView.setText( subscriptionText );
			subscriptionLinkView.setOnClickListener( this );
		}

		return view;
	}

	@Override
	public void onClick( final View view )
	{
		if( view.getId() == R.id.link_to_subscription_portal )
		{
			resultCode = DialogInterface.BUTTON_NEUTRAL;
			resultData = null;

			final FragmentActivity activity = getActivity();
			// The activity may already be detached. In that case no URL is opened, but the neutral
			// result code is still kept.
			if( activity != null )
				UiHelper.openUrl( activity, UiHelper.buildUrlWithLanguage( "" ) );
			// Returns before the dismiss call below, so the dialog stays open after the portal is
			// opened.
			return;
		}
		else if( view.getId() == R.id.buttonActivateSubscription )
		{
			// This local bundle shadows the inherited field, hence the explicit this.resultData
			// assignment.
			final Bundle resultData = new Bundle();
			resultData.putString( "activation_dlg_subs_code", codeInput.getText().toString() );
			resultCode = Activity.RESULT_OK;
			this.resultData = resultData;
		}
		else if( view.getId() == R.id.buttonCancel )
		{
			resultCode = DialogInterface.BUTTON_NEGATIVE;
			resultData = null;
		}

		// Dismissing while allowing state loss avoids an exception when the click arrives after
		// the activity has saved its state.
		dismissAllowingStateLoss();
	}

}
