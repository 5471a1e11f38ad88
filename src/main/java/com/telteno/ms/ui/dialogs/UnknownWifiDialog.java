/*
 * Warns about an unknown Wi-Fi network and offers four actions: turn on (-1), later (-2), a terms
 * link inside the message (-3), and a row that toggles the Wi-Fi warning notification setting.
 * Each call to show adds one to a per-day counter kept in SecureStorage. The toggle icon's
 * selected state is kept as the inverse of the notification's enabled flag; onCreateView sets it
 * and onClick flips it. On tablets the dialog uses the frameless style and the host window is
 * stretched to full screen.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.UiHelper;

import androidx.fragment.app.FragmentManager;
import app.scan.SecureStorage;

public class UnknownWifiDialog extends BaseDialog implements View.OnClickListener
{
	private TextView messageText;
	private ImageView toggleIcon;
	private View toggleRow;
	private Button okButton;
	private Button laterButton;
	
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
	public void show(FragmentManager product, String page) 
	{
		super.show(product, page);
		
		// The counter is read, incremented, and written back as a JSON-encoded int, so a stored 2
		// becomes "3". This runs after super.show on every call.
		int numberOfWifiWarnNotificationsShownPerDay = ApplicationSettings.isBatchEditing().getInt(ApplicationSettings.Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT);
		numberOfWifiWarnNotificationsShownPerDay++;
		SecureStorage tempStorage = ApplicationSettings.isBatchEditing();
		tempStorage.storeValue(ApplicationSettings.Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT,
				tempStorage.gson.toJson(Integer.valueOf(numberOfWifiWarnNotificationsShownPerDay), int.class));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(UiHelper.isTablet(getActivity()))
		{
	        Window window = requireActivity().getWindow();
	        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(2131427416, container);
		
		messageText = (TextView) rootView.findViewById(R.id.unknown_wifi_dialog_message);
		toggleRow = rootView.findViewById(R.id.toggle_wifi_warn_notification_layout);
		toggleIcon = (ImageView) rootView.findViewById(R.id.toggle_wifi_warn_notification_image);
		okButton = (Button) rootView.findViewById(R.id.btn_turn_on);
		laterButton = (Button) rootView.findViewById(R.id.btn_cancel);
		
		toggleRow.setOnClickListener(this);
		okButton.setOnClickListener(this);
		laterButton.setOnClickListener(this);


		boolean notificationEnabled = FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled();
		// A selected icon means the notification is disabled; onClick keeps this inversion.
		toggleIcon.setSelected(!notificationEnabled);
		
		SpannableString messageString = SpannableString.valueOf(messageText.getText());
		// If the layout text already carries ClickableSpans, they only need LinkMovementMethod to
		// become tappable, and the text is left unchanged.
		ClickableSpan[] spans = messageString.getSpans(0, messageString.length(), ClickableSpan.class);
		messageText.getMovementMethod();
		if(spans.length > 0)
		{
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			String tosText = getString(2131755369);
			String baseString = getString(2131755760);
			CharSequence textChars = baseString;
			// Only a base string with a format placeholder gets the terms link; otherwise the
			// string is shown as plain text and there is no -3 path.
			if(baseString.contains("%"))
			{
				baseString = getString(2131755760, tosText);
				// The span starts at the first occurrence of the terms text, so text starting at
				// 30 with length 16 covers 30 to 46. The formatted string must contain the terms
				// text, because an index of -1 would make setSpan fail.
				int tosStartsAt = baseString.indexOf(tosText);
				messageString = new SpannableString(baseString);
				textChars = messageString;
				UnderlineSpan span = new UnderlineSpan();
				
				messageString.setSpan(span, tosStartsAt, tosStartsAt + tosText.length(), 0);
				// Tapping the linked range closes the dialog with result -3.
				ClickableSpan terms_of_service = new ClickableSpan() {
				  @Override
				  public void onClick(View widget) {
					  UnknownWifiDialog.this.resultCode = -3;
					  UnknownWifiDialog.this.resultData = null;
					  UnknownWifiDialog.this.dismiss();
				  }

				};
				messageString.setSpan(terms_of_service, tosStartsAt, tosStartsAt + tosText.length(), 0);
				// Without LinkMovementMethod the TextView would not pass taps to the
				// ClickableSpan.
				messageText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			messageText.setText(textChars);
		}

		
		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == toggleRow.getId())
		{
			// The old selected state means "disabled", so passing it to setEnabled turns a
			// disabled notification on and an enabled one off while the icon flips to match. The
			// change is applied on the tap itself, whichever button later closes the dialog.
			boolean selected = toggleIcon.isSelected();
			toggleIcon.setSelected(!selected);
			FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.setEnabled(selected);
		}
		else if(view.getId() == okButton.getId())
		{
			resultCode = -1;
			resultData = null;
			dismiss();
		}
		else if(view.getId() == laterButton.getId())
		{
			resultCode = -2;
			resultData = null;
			dismiss();
		}
	}

}
