/*
 * Welcome screen where the user accepts the terms before setup continues. onCreate reads the
 * launch source and uses SubscriptionUtil to show premium or basic feature lines and the call
 * support line. It then picks either a single continue button or a half-width continue plus cancel
 * pair, and ties the terms checkbox to whichever continue button is shown. Results from started
 * activities refresh that button, activate the subscription, forward result 2000 with its data, or
 * close the screen on result 4.
 */
package com.renratro.android.verizon.vmsp.activity.provision;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

public class WelcomeScreenActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	private Button continueButton;

	private Button halfContinueButton;

	private Button cancelButton;

	private CheckBox termsCheckBox;

	private TextView basicThreatScanText;

	private TextView siteAdvisorText;

	private TextView lockerEraseText;

	private TextView premiumScanText;

	private TextView locateText;

	private TextView tuneupText;

	private TextView callSupportText;

	/**
	 * Stays 0 when the intent has no extras. Only the value 5 changes behaviour.
	 */
	private int setupSource;

	/**
	 * Reset to false in onResume. While it is false, a back press is logged as a cancel.
	 */
	boolean paused = false;

	AnalyticsDispatcher analyticsDispatcher = Analytics.Instance.createDispatcher("WelcomeScreen");
	boolean fromNotification;

	private final View.OnClickListener clickListener = new WelcomeButtonListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome_screen_layout);
		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		Bundle bundle = getIntent().getExtras();

		if (null != bundle)
		{
			// Reads a different extras key from the one the tutorial screen uses.
			setupSource = bundle.getInt("app_setup_from_notification");
		}

		if (setupSource == 5)
		{
			AnalyticsDispatcher notificationDispatcher = Analytics.Instance.createDispatcher("Notifications");
			notificationDispatcher.dispatch("setup_notification_clicked");

			fromNotification = true;
		}

		// Both calls, and the checkbox lookup below, must finish before onResume, because
		// setContinueEnabled there dereferences the buttons and termsCheckBox.
		setupFeatureVisibility();
		setupButtons(setupSource);

		termsCheckBox = findViewById(R.id.price_and_terms_mobile_app_checkbox);
		termsCheckBox.setOnCheckedChangeListener(this);

		TextLinkHelper.addLink(
				(TextView)findViewById(R.id.price_and_terms_mobile_app_textview),
				getString(R.string.terms_link_text),
				AppStateUtil.getLinkColor(this),
				new WelcomeTermsListener(this));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.paused = false;
		this.setContinueEnabled(termsCheckBox.isChecked());
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		if (!paused)
		{
			analyticsDispatcher.dispatch("Click_Cancel", new AnalyticsParam("From_setup_notification", fromNotification));
		}
	}

	private void setupFeatureVisibility()
	{
		basicThreatScanText = findViewById(R.id.welcome_screen_basic_threat_scan);
		siteAdvisorText = findViewById(R.id.welcome_screen_basic_siteadvisor);
		lockerEraseText = findViewById(R.id.welcome_screen_basic_lockerase);
		premiumScanText = findViewById(R.id.welcome_screen_Premium_scan);
		locateText = findViewById(R.id.welcome_screen_locate);
		tuneupText = findViewById(R.id.welcome_screen_device_tuneup);
		callSupportText = findViewById(R.id.welcome_screen_call_support);

		// Basic lines stay as the layout defines them unless the subscription is premium. Premium
		// swaps the three basic lines for the three premium ones.
		if (SubscriptionUtil.isPremium(getApplicationContext()))
		{
			basicThreatScanText.setVisibility(View.GONE);
			siteAdvisorText.setVisibility(View.GONE);
			lockerEraseText.setVisibility(View.GONE);

			premiumScanText.setVisibility(View.VISIBLE);
			locateText.setVisibility(View.VISIBLE);
			tuneupText.setVisibility(View.VISIBLE);
		}

		// Call support is only ever made visible here and never hidden, so its default visibility
		// comes from the layout.
		if (SubscriptionUtil.isCallSupportEnabled(getApplicationContext()))
		{
			callSupportText.setVisibility(View.VISIBLE);
		}

	}

	private void setupButtons(int setupSource)
	{
		continueButton = findViewById(R.id.setup_continue_button);
		halfContinueButton = findViewById(R.id.setup_continue_half_button);
		cancelButton = findViewById(R.id.setup_cancel_button);

		if (setupSource == 5)//show cancel button only if setup was opened from the notification
		{
			continueButton.setVisibility(View.GONE);
			halfContinueButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			// Only the buttons that are visible get the listener. The full-width continue button
			// stays without one on this path.
			halfContinueButton.setOnClickListener(clickListener);
			cancelButton.setOnClickListener(clickListener);
		}
		else
		{
			continueButton.setVisibility(View.VISIBLE);
			halfContinueButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			continueButton.setOnClickListener(clickListener);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView == termsCheckBox)
		{
			setContinueEnabled(isChecked);
		}
	}

	/**
	 * Picks the visible continue button through isShown, checking the full-width one first. If
	 * neither button is shown, nothing changes.
	 */
	private void setContinueEnabled(boolean enabled)
	{
		Resources resources = getApplicationContext().getResources();
		if (continueButton.isShown())
		{
			continueButton.setEnabled(enabled);
			continueButton.setClickable(enabled);
			// Both branches pick the same colour, so only the enabled and clickable state follows
			// the checkbox.
			continueButton.setTextColor(enabled ? resources.getColor(R.color.white_text) : resources.getColor(R.color.white_text));
		}
		else if (halfContinueButton.isShown())
		{
			halfContinueButton.setEnabled(enabled);
			halfContinueButton.setClickable(enabled);
			halfContinueButton.setTextColor(enabled ? resources.getColor(R.color.COLOR_WHITE) : resources.getColor(R.color.COLOR_WHITE));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled child activity brings the button back in line with the current checkbox
		// state.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			if (termsCheckBox.isChecked())
			{
				setContinueEnabled(true);
			}
			else
			{
				setContinueEnabled(false);
			}
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			// The subscription is activated, and this screen stays open.
			activateSubscription();
		}
		else if (resultCode == 2000)
		{
			// Passes result 2000 and its data up to the activity that started this one, then
			// closes.
			setResult(2000, data);
			finish();
		}
		else if (resultCode == 4)
		{
			// the user cancelled setup
			finish();
		}
	}

	private void activateSubscription()
	{
		// Hands this activity to SubscriptionUtil, which performs the activation.
		SubscriptionUtil.activateSubscription(this);
	}
}
