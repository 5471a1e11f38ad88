/*
 * Takes a DeviceComplianceChecker from the launching intent and closes at once when it is missing
 * or reports the device compliant. Otherwise it shows a compliance dialog on resume, and a
 * positive answer opens either the system settings or the conflicting component, after marking
 * that component in ActivityWhitelist with false; any other answer finishes the activity.
 * onDestroy sets the whitelist state to true for the conflicting component found by a new checker.
 */
package com.telteno.ms.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telteno.common.DeviceComplianceChecker;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.DeviceComplianceDialog;

import app.scan.ActivityWhitelist;
import app.scan.ActivationState;

/** Activity that runs device compliance checks and displays relevant dialogs. */
public class DeviceComplianceActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
	/** Key for dialog fragment. */
	private static final String DEVICE_COMPLIANCE_TAG = "98ffnf3097 n";

	/** Compliance checker. */
	private DeviceComplianceChecker complianceChecker;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		complianceChecker = getIntent().getParcelableExtra("09f7u fgk");

		if (complianceChecker == null)
		{
			// Calling finish() inside onCreate takes the activity straight to onDestroy without
			// onResume, so showComplianceDialog never runs with a null checker.
			finish();
		}
		else if (complianceChecker.compliant)
		{
			finish();
		}
	}

	/** Reshow any dialogs if possible. */
	@Override
	public void onPostResume()
	{
		super.onPostResume();
		// Runs on every resume, including the return from settings; the tag lookup keeps a dialog
		// that is already showing, or restored after recreation, from being added twice.
		showComplianceDialog();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The component comes from a new checker built for this context, not from the one passed
		// in the intent.
		ActivityWhitelist.setComponentState(new DeviceComplianceChecker(this).conflictingComponent, true);
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ActivationState.getInstance();

	}

	/** {@inheritDoc} */
	@Override
	protected final String resolveDialog(String tag)
	{
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public final void onDialogResult(String fragmentTag, int resultCode, Bundle resultBundle)
	{
		if (DEVICE_COMPLIANCE_TAG.equals(fragmentTag))
		{
			if (resultCode == Dialog.BUTTON_POSITIVE)
			{
				ComponentName componentName = complianceChecker.conflictingComponent;
				if (componentName == null)
				{
					// Request code 0 only routes the result back to onActivityResult.
					startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
				}
				else
				{
					// Stop ignoring the resolvable conflict in the activity whitelist
					ActivityWhitelist.setComponentState(componentName, false);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setComponent(componentName);
					startActivityForResult(intent, 0);
				}
			}
			else
			{
				// Any result other than BUTTON_POSITIVE ends the activity.
				finish();
			}
		}
	}

	/** Show dialog to inform the user of any compliance issues. */
	private void showComplianceDialog()
	{
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentByTag(DEVICE_COMPLIANCE_TAG);
		if (fragment == null)
		{
			Bundle args = new Bundle();
			args.putBoolean("uifg", complianceChecker.conflictingComponent != null);

			DeviceComplianceDialog dialog = DeviceComplianceDialog.newInstance(args);
			dialog.show(manager, DEVICE_COMPLIANCE_TAG);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final String getScreenName()
	{
		return "device_compliance_activity";
	}
}
