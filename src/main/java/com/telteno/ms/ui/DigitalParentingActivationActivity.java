/*
 * Walks the user through turning parental control on or off with a small state machine. A fresh
 * start moves from STATE_NOT_STARTED to the adult or child state according to the stored profile
 * type; the adult state switches parental control off at once, while the child state waits until
 * the accessibility service and device admin are both enabled, found directly, after the setup
 * wizard returns RESULT_OK, or when a new intent carries the enabled flag. Reaching
 * STATE_FINISH_CHILD switches parental control on. Each advance sends the matching feature message
 * and redraws the views, and the state survives recreation through the saved bundle.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;

import app.scan.DeviceAdminHelper;
import app.scan.FeatureFlag;
import app.scan.ProtectionManager;

public class DigitalParentingActivationActivity extends TrackableActivity implements View.OnClickListener
{
	enum State
	{
		STATE_NOT_STARTED,
		STATE_ALMOST_READY_ADULT,
		STATE_ALMOST_READY_CHILD,
		STATE_FINISH_CHILD
	}

	private State state;

	private Button enableButton;

	private Button cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UiHelper.lockOrientationForTablet(this);
		setContentView(R.layout.activity_safe_digital_parenting_activation);

		cancelButton = (Button) findViewById(R.id.button_cancel_activation);
		cancelButton.setOnClickListener(this);

		enableButton = (Button) findViewById(R.id.button_enable);
		enableButton.setOnClickListener(this);

		if (savedInstanceState != null)
		{
			// On recreation the saved state is taken as is and advanceState is not called, so no
			// feature message is sent again; onResume redraws the views.
			state = (State) savedInstanceState.getSerializable("digitalparentingactivationactivity.last_state");
		}
		else
		{
			state = State.STATE_NOT_STARTED;
			advanceState();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putSerializable("digitalparentingactivationactivity.last_state", state);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Only an intent with this extra set advances the state; any other new intent is ignored.
		if (intent.getBooleanExtra("intent_parental_settings_enabled", false))
		{
			advanceState();
		}
	}

	private void updateViews()
	{
		// Views are only made visible here, never hidden again, except in STATE_FINISH_CHILD,
		// which swaps the whole container for the end panel and hides the enable button;
		// STATE_NOT_STARTED leaves the layout as inflated.
		switch (state)
		{
			case STATE_NOT_STARTED:
			{
				break;
			}

			case STATE_ALMOST_READY_ADULT:
			{
				showDeviceName();

				cancelButton.setVisibility(View.VISIBLE);
				break;
			}

			case STATE_ALMOST_READY_CHILD:
			{
				showDeviceName();

				LinearLayout scrollView = (LinearLayout) findViewById(R.id.safe_digital_parenting_activation_scrollview);
				scrollView.setVisibility(View.VISIBLE);

				enableButton.setVisibility(View.VISIBLE);

				break;
			}

			case STATE_FINISH_CHILD:
			{
				findViewById(R.id.safe_digital_parenting_activation_container).setVisibility(View.GONE);
				findViewById(R.id.safe_digital_parenting_activation_container_end).setVisibility(View.VISIBLE);

				ImageView childrenProtected = ((ImageView) findViewById(R.id.safe_digital_parenting_deactivation_icon));
				childrenProtected.setImageDrawable(UiHelper.createLayeredDrawable(getResources(), R.drawable.rounded_logo_background,
						R.drawable.ic_info_children));
				enableButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);

				TextView profileNameView = (TextView) findViewById(R.id.safe_main_safe_profile_name);
				String storeProfileName = ApplicationSettings.isBatchEditing().getString(Key.SAFE_PROFILE_NAME);
				// Without a stored profile name a generic text is shown instead of the formatted
				// one.
				if (storeProfileName == null)
				{
					profileNameView.setText(getString(R.string.safe_digital_parenting_dialog_help_text2));
				}
				else
				{
					profileNameView.setText(getString(R.string.safe_digital_parenting_dialog_help_text, storeProfileName));
				}
				TextView usedDeviceNameView = (TextView) this.findViewById(R.id.safe_main_safe_device_name);
				usedDeviceNameView.setText(getString(R.string.safe_digital_parenting_dialog_help_text4, "Account Portal"));

				break;
			}
		}
	}

	private void showDeviceName()
	{
		TextView deviceName = (TextView) findViewById(R.id.safe_activity_activation_device_name);
		String storeDeviceName = ApplicationSettings.isBatchEditing().getString(Key.SAFE_DEVICE_NAME);
		deviceName.setText(storeDeviceName);

		// Set the device icon to the left of the text view.
		deviceName.setCompoundDrawablesWithIntrinsicBounds(UiHelper.createLayeredDrawable(getResources(), R.drawable.round_device_background,
				R.drawable.safe_tablet_phone_icon), null, null, null);
	}

	private void updateParentalControl()
	{
		// Only STATE_ALMOST_READY_ADULT and STATE_FINISH_CHILD send a feature message; the other
		// states leave parental control as it is.
		switch (state)
		{
			case STATE_ALMOST_READY_ADULT:
			{
				setParentalControlEnabled(false);
				break;
			}

			case STATE_FINISH_CHILD:
			{
				setParentalControlEnabled(true);
				break;
			}
		}
	}

	private void advanceState()
	{
		switch (state)
		{
			// States with no successor, STATE_FINISH_CHILD and STATE_ALMOST_READY_ADULT, stay as
			// they are, yet the calls below still run, so advancing again resends their feature
			// message. For a child the path is STATE_NOT_STARTED, then STATE_ALMOST_READY_CHILD,
			// then STATE_FINISH_CHILD.
			default:
			case STATE_FINISH_CHILD:
			{
				break;
			}

			case STATE_ALMOST_READY_CHILD:
			{
				state = State.STATE_FINISH_CHILD;
				break;
			}

			case STATE_NOT_STARTED:
			{
				boolean isChild = ApplicationSettings.isBatchEditing().getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

				if (isChild)
				{
					state = State.STATE_ALMOST_READY_CHILD;
				}
				else
				{
					state = State.STATE_ALMOST_READY_ADULT;
				}
				break;
			}
		}

		updateParentalControl();
		updateViews();
	}

	@Override
	public void onClick(View view)
	{
		if (view == cancelButton)
		{
			exitActivation();
			return;
		}

		if (view == enableButton)
		{
			// next is always STATE_ALMOST_READY_CHILD, so the first case always runs: with both
			// the accessibility service and device admin enabled the state advances directly,
			// otherwise the setup wizard is started with request code 190.
			State next = State.STATE_ALMOST_READY_CHILD;
			switch (next)
			{
				case STATE_ALMOST_READY_CHILD:
					FsAccessibility.isAvailable();
					if (FsAccessibility.isServiceEnabled(DigitalParentingActivationActivity.this)
							&& DeviceAdminHelper.getInstance().isAdminEnabled())
					{
						advanceState();
					}
					else
					{
						Intent intent = new Intent(this, AntiTheftSettingUpActivity.class);
						intent.putExtra("wizard.extra_type", 3);
						this.startActivityForResult(intent, 190);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled wizard leaves the state unchanged, so the user can press enable again.
		if ((requestCode == 190) && (resultCode == Activity.RESULT_OK))
		{
			advanceState();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is swallowed in STATE_ALMOST_READY_CHILD; in every other state it ends through
		// exitActivation, which records the tracking event, rather than the default back handling.
		if (state != State.STATE_ALMOST_READY_CHILD)
		{
			exitActivation();
		}
	}

	/** Set parental control state. */
	private void setParentalControlEnabled(boolean enable)
	{
		// Enabling checks both requirements again and sends nothing if either is missing, while
		// disabling is sent unconditionally; the feature is identified by the ordinal of
		// FeatureFlag.PARENTAL_CONTROL.
		if (enable)
		{
			FsAccessibility.isAvailable();
			if (FsAccessibility.isServiceEnabled(DigitalParentingActivationActivity.this)
					&& DeviceAdminHelper.getInstance().isAdminEnabled())
			{
				ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.PARENTAL_CONTROL.ordinal(), true);
			}
		}
		else
		{
			ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.PARENTAL_CONTROL.ordinal(), false);
		}
	}

	private void exitActivation()
	{
		// The tracking event recorded depends on whether the stored profile is a child.
		if (ApplicationSettings.isBatchEditing().getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD))
			TrackingHelper.getInstance().trackEvent(47);
		else
			TrackingHelper.getInstance().trackEvent(53);
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public final String getScreenName()
	{
		return "digital_parenting_activation_activity";
	}
}
