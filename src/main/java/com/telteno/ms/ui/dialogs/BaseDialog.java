package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base for the app's dialogs. Subclasses set resultCode and resultData before dismissing, and the
 * nearest DialogResultListener receives them.
 */
public abstract class BaseDialog extends DialogFragment
{
	public static interface DialogResultListener
	{
		public void onDialogResult( String dialogTag, int resultCode, Bundle data );
	}

	/**
	 * Any dismissal that never sets a result, such as Back, reports BUTTON_NEGATIVE (-2).
	 */
	int			resultCode	= DialogInterface.BUTTON_NEGATIVE;
	Bundle		resultData	= null;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Restores the result saved in onSaveInstanceState, so a recreated dialog still reports
		// the choice already made.
		if( null != savedInstanceState )
		{
			resultCode = savedInstanceState.getInt( "BaseDialog.extra.result.code" );
			resultData = savedInstanceState.getBundle( "BaseDialog.extra.result.data" );
		}
	}

	@Override
	public void onViewCreated( final View view, final Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		// It keeps the dialog when user touches other area of screen.
		final Dialog dialog = getDialog();
		if( dialog != null )
			dialog.setCanceledOnTouchOutside( false );
	}

	@Override
	public void onSaveInstanceState( final Bundle outState )
	{
		outState.putInt( "BaseDialog.extra.result.code", resultCode );
		outState.putBundle( "BaseDialog.extra.result.data", resultData );
		// The result is written first, so it is in the saved state before the superclass saves its
		// own.
		super.onSaveInstanceState( outState );
	}

	@Override
	public void onDestroyView()
	{
		// Clears the dismiss message so the dialog is not dismissed together with its view.
		if( ( getDialog() != null ) && getShowsDialog() )
			getDialog().setDismissMessage( null );
		super.onDestroyView();
	}

	/**
	 * Shows the dialog only if no fragment with the same tag is already added.
	 */
	@Override
	public void show( final FragmentManager manager, final String tag )
	{
		// A second show call with the same tag is ignored, which prevents duplicate dialogs.
		if( manager.findFragmentByTag( tag ) == null )
			super.show( manager, tag );
	}

	/**
	 * Identifies the first listener in the call hierarchy and notifies it. Parent fragments are searched first, then
	 * the activity.
	 */
	@Override
	public void onDismiss( final DialogInterface dialog )
	{
		if( !isAdded() || isRemoving() )
		{
			// Listeners are notified only while the fragment is added and not being removed.
			super.onDismiss( dialog );
			return;
		}

		// The search runs up the parent fragment chain first. The activity is used only if no
		// parent fragment is a listener.
		Object listenerCandidate = getParentFragment();
		while( listenerCandidate != null )
		{
			if( DialogResultListener.class.isAssignableFrom( listenerCandidate.getClass() ) )
				break;

			listenerCandidate = ( (Fragment) listenerCandidate ).getParentFragment();
		}
		if( listenerCandidate == null )
		{
			final Activity activity = getActivity();
			if( ( activity != null ) && DialogResultListener.class.isAssignableFrom( activity.getClass() ) )
				listenerCandidate = activity;
		}

		final DialogResultListener listener = (DialogResultListener) listenerCandidate;

		// Without any listener the result is dropped, but the dialog still closes normally.
		if( listener != null )
			listener.onDialogResult( getTag(), resultCode, resultData );

		super.onDismiss( dialog );
	}
}
