/*
 * Shows a feature status card with a fixed title, a logo and two buttons. On each resume and after
 * each click it checks through PackageManager whether a package is installed and swaps which
 * button and footer title are visible. A click opens the market page and posts MSG_REFRESH to the
 * handler from BaseFeatureView, so the check runs again after the click is handled; other messages
 * go to the base class.
 */
package com.telteno.ms.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Younited feature
 */
public class YounitedFragment extends BaseFeatureView implements View.OnClickListener, Handler.Callback
{
	/**
	 * Handled here; every other code goes to the base class.
	 */
	private static final int MSG_REFRESH = 10;

	private View installButton;
	private View openButton;
	private TextView titleText;
	private TextView subtitleText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// main view for this fragment
		View fragmentView = inflater.inflate(R.layout.layout_featurestatus, container, false);
		UiHelper.readViewTag(fragmentView);

		// title
		TextView titleText = (TextView)fragmentView.findViewById(R.id.featurestatus_title);
		// This local titleText is the card header; the field of the same name holds the footer
		// text view.
		titleText.setText("Younited");

		// install button
		this.installButton = fragmentView.findViewById(R.id.featurestatus_label);
		this.installButton.setOnClickListener(this);

		// open button
		this.openButton = fragmentView.findViewById(R.id.featurestatus_button);
		this.openButton.setOnClickListener(this);

		// title and its subtitle
		this.titleText = (TextView)fragmentView.findViewById(R.id.featurestatus_footer_text);
		this.subtitleText = (TextView)fragmentView.findViewById(R.id.featurestatus_footer_link);

		// logo
		ImageView logo = (ImageView)fragmentView.findViewById(R.id.featurestatus_icon);
		logo.setImageResource(R.drawable.t_sh_probe_logo_younited);

		ImageView statusIcon = (ImageView)fragmentView.findViewById(R.id.featurestatus_atIcon);
		// The status icon is hidden for this card.
		statusIcon.setVisibility(View.GONE);

		return fragmentView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateInstallState();
	}

	@Override
	public void onClick(View v)
	{
		UiHelper.openMarketPage(getActivity());

		// Queued rather than run inline, so the install state is re-checked after the market page
		// has been opened.
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	/**
	 * Counts as installed when getPackageInfo returns; NameNotFoundException means not installed.
	 */
	private void updateInstallState()
	{
		boolean installed = false;

		PackageManager pm = MobileSecurityApplication.getInstance().getPackageManager();
		try
		{
			getFeatureKey();
			pm.getPackageInfo("", 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}

		// Each branch is the inverse of the other, switching which of the two buttons and the
		// footer title are visible.
		if (installed)
		{
			this.installButton.setVisibility(View.VISIBLE);
			this.openButton.setVisibility(View.GONE);
			this.titleText.setVisibility(View.GONE);
			this.subtitleText.setText("");
		}
		else
		{
			this.installButton.setVisibility(View.GONE);
			this.openButton.setVisibility(View.VISIBLE);
			this.titleText.setVisibility(View.VISIBLE);
			this.subtitleText.setText("");
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_REFRESH:
			{
				updateInstallState();
				return true;
			}
		}

		return super.handleMessage(msg);
	}

	@Override
	protected final String getFeatureKey()
	{
		return "YounitedFragment";
	}

	@Override
	public final String getScreenName()
	{
		return "younited";
	}
}
