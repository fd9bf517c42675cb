/*
 * Shows the spoof (ARP) Wi-Fi alert on top of ARPDetectionQueryActivity's dialog and sends a
 * threat report when it opens. registerLocalReceivers sets up the views: button labels, and
 * visibility based on the don't-ask-again flag and on subscription, upgrade and MDN state. Click
 * handlers open the learn-more URL, save the don't-ask-again flag, or send the connect-securely
 * tap to the VPN screen, the purchase flow or the dashboard. When the base class asks for the
 * user's choice, applyUserSelection stores the current network as whitelisted or blacklisted
 * before passing it on. onUserSelectionApplied then closes the activity.
 */
package com.zenrivio.verizon.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.SubscriptionChecker;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.WifiNetworkEntry;
import com.zenrivio.wifi.WifiRiskType;
import com.zenrivio.wifiprotection.ARPDetectionQueryActivity;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWARPDetectionQueryActivity extends ARPDetectionQueryActivity
		implements View.OnClickListener {
	private CheckBox rememberCheckBox;
	private TextView rememberText;
	private TextView learnMoreView;
	/**
	 * Holds the don't-ask-again flag: it is read when the views are set up and written by the
	 * remember checkbox.
	 */
	private VpnStorage vpnPreferences;
	/**
	 * Answers the MDN collection checks that decide the button label, the visibility and the
	 * connect-securely route.
	 */
	private SubscriptionChecker deviceHelper;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Clears the window background so only the dialog's own layout is drawn.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		deviceHelper = new SubscriptionChecker(this);
		vpnPreferences = VpnStorage.getInstance(context);
		// Must run after deviceHelper and vpnPreferences are assigned, because it reads both.
		registerLocalReceivers();
	}

	private void registerLocalReceivers() {
		Logger.debug("VZWARPDetectionQueryActivity",
				"check vpn subscribed status updateUI@@-->"
						+ MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext()));
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The SSID is read once here and later used only as the report label.
		String netSSID = wifiInfo.getSSID();
		// The label condition leaves out canUpgrade. An upgradeable device without safe Wi-Fi
		// therefore gets the "not installed" label, yet the button stays visible below.
		if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())
				|| (deviceHelper.isMdnCollectionEnabled() && !deviceHelper.isMdnCollected())) {
			connectSecurelyButton.setText(R.string.wifi_open_btn_vpn_purchase_installed);
		} else {
			connectSecurelyButton.setText(R.string.wifi_open_btn_vpn_purchase_not_installed);
		}
		ImageView imageView = findViewById(R.id.alert_image);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_scansummaryorange));
		rememberCheckBox = findViewById(R.id.remember_dont_ask);
		rememberCheckBox.setOnClickListener(this);
		rememberText = findViewById(R.id.remember_dont_ask_text);

		learnMoreView = findViewById(R.id.learn_more);
		learnMoreView.setOnClickListener(this);
		String learnMoreText = getString(R.string.vz_consolidated_permission_needed_learn_more);
		learnMoreView.setText(Html.fromHtml(learnMoreText));
		learnMoreView.setOnClickListener(this);
		learnMoreView.setHighlightColor(0);
		learnMoreView.setLinkTextColor(Color.BLACK);

		// Don't-ask-again hides the checkbox, its text and the connect-securely button, whatever
		// the subscription state.
		if (vpnPreferences.isDontAskAgain()) {
			rememberCheckBox.setVisibility(View.GONE);
			connectSecurelyButton.setVisibility(View.GONE);
			rememberText.setVisibility(View.GONE);
		} else {
			// These are the same three conditions, in the same order, that reportShareInitiate
			// uses to pick a route. The button is shown only when a tap can lead somewhere.
			if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())
					|| LaunchIntents.canUpgrade(this)
					|| (deviceHelper.isMdnCollectionEnabled()
							&& !deviceHelper.isMdnCollected())) {
				rememberCheckBox.setVisibility(View.VISIBLE);
				connectSecurelyButton.setVisibility(View.VISIBLE);
				rememberText.setVisibility(View.VISIBLE);

			} else {
				rememberCheckBox.setVisibility(View.GONE);
				connectSecurelyButton.setVisibility(View.GONE);
				rememberText.setVisibility(View.GONE);
			}
		}
		// Both branches set the same label. Only Android O and later also sends the spoof-alert
		// screen report.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			connectButton.setText(getString(R.string.wifi_open_btn_connect));
			reportSpoofAlertScreen(getApplicationContext());
		} else {
			connectButton.setText(getString(R.string.wifi_open_btn_connect));
		}
		// A threat event is sent every time the activity is created, including re-creation.
		reportThreatEvent(context, netSSID);
		
		
		// On O and later, where unregisterLocalReceivers returns true, checking remember disables
		// both buttons and dims the disconnect layout to 0.5. Below O it disables only connect
		// securely and does not dim. Unchecking re-enables both buttons and restores full opacity.
		rememberChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (unregisterLocalReceivers()) {
						disconnectButton.setEnabled(false);
						connectSecurelyButton.setEnabled(false);
						setViewAlpha(disconnectLayout, 0.5f);
					} else {
						disconnectButton.setEnabled(true);
						connectSecurelyButton.setEnabled(false);
					}
				} else {
					disconnectButton.setEnabled(true);
					connectSecurelyButton.setEnabled(true);
					setViewAlpha(disconnectLayout, 1f);
				}
			}
		});

		connectSecurelyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportShareInitiate(getApplicationContext());
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The inherited remember checkbox is re-enabled on every resume.
		rememberChoice.setEnabled(true);
	}

	/**
	 * Only compares the SDK level with O; it registers or unregisters nothing.
	 */
	private boolean unregisterLocalReceivers() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	private void setViewAlpha(View view, float alpha) {
		// Start and end alpha are equal, and with zero duration and fillAfter the view simply
		// stays at that alpha with no visible fade.
		AlphaAnimation animation1 = new AlphaAnimation(alpha, alpha);
		animation1.setDuration(0);
		animation1.setFillAfter(true);
		view.startAnimation(animation1);
	}

	private void reportThreatEvent(Context context, String netSSID) {
		ReportSession dp = new ReportSessionImpl(context);
		// Nothing is built or sent when the report session is disabled.
		if (false == dp.isEnabled()) {
			return;
		}

		Report event = ReportFactory.createReport("event");
		event.putField("event", "wifi_security_threat_alert");
		event.putField("feature", "Security");
		event.putField("category", "Wi-Fi Security");
		event.putField("action", "Wifi Threat Found : Spoof Alert");
		event.putField("Event.Label.1", netSSID);
		event.putField("screen", "Wi-Fi Security - Spoof Alert");
		event.putField("interactive", "true");
		event.putField("userInitiated", "true");
		event.putField("Product_DataUsedBucket", "true");
		// Reads the field rather than the parameter. Both hold this activity here, because the
		// caller passes the field.
		event.putField("Product_License", LicenseUtils.getProductLicense(this.context));
		dp.send(event);

		Logger.debug("REPORT", "reportWifiThreatEvent");
	}

	@Override
	protected void onUserSelectionApplied() {
		// From Lollipop, finishAndRemoveTask also drops the task from recents; older versions only
		// finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.learn_more:
			// The link comes from configuration, not from the text resource shown in the view.
			String url = ConfigManager.getInstance(VZWARPDetectionQueryActivity.this)
					.getStringConfig(ConfigManager.Configuration.WIFI_ALERT_DIALOG_LEARN_MORE_URL);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			break;
		case R.id.remember_dont_ask:
			// Each click writes the current checked state, so unchecking clears a flag set
			// earlier.
			if (rememberCheckBox.isChecked()) {
				vpnPreferences.setDontAskAgain(true);
			} else {
				vpnPreferences.setDontAskAgain(false);
			}
			break;
		}
	}

	private void reportShareInitiate(Context context) {
		Intent safeWifiIntent;
		Logger.debug("VZWARPDetectionQueryActivity",
				"check vpn subscribed status takeActionSafeWifi@@-->"
						+ MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext()));
		// Routes are tried in priority order: the safe Wi-Fi VPN screen, then the purchase flow if
		// an upgrade is allowed, then the dashboard MDN notice, which also closes this activity.
		// If none applies, no screen opens.
		if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getApplicationContext())) {
			safeWifiIntent = QuaveVexIntents.SAFE_WIFI_VPN_ACTIVITY.getIntentObj(context);
			safeWifiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(safeWifiIntent);
		} else if(LaunchIntents.canUpgrade(context)){
			VerizonSettings vzSettings = VerizonSettings.getInstance(this);
			AnalyticsEvents.trackEvent(this, VZGAEvent.PURCHASE_DESIRED, getString(R.string.popup_button), null, null);
			// The trigger label is saved in settings and also passed as an extra, so the purchase
			// screen gets it either way.
			vzSettings.setLastTriggerAction(getString(R.string.popup_button));
			safeWifiIntent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context);
			safeWifiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			safeWifiIntent.putExtra(getString(R.string.last_trigger_action), getString(R.string.popup_button));
			startActivity(safeWifiIntent);
		} else if(deviceHelper.isMdnCollectionEnabled() && !deviceHelper.isMdnCollected()) {
			Intent intent = new Intent("mcafee.vzwmms.intent.action.dashboard");
			intent.putExtra("Key_mdn_collection_notice", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}

		// Tracked on every tap, whichever branch ran, even when nothing was opened.
		AnalyticsEvents.trackEvent(
				this.context, VZGAEvent.SAFE_WIFI_UNSECURE_NOTIFICATION_SELECTED, null, null, getString(R.string.str_wifi_security_alert));

	}

	@Override
	protected boolean requiresOnboarding() {
		// Onboarding counts as required until SettingsStore reports it complete.
		return !SettingsStore.getInstance(this).isOnboardingComplete();
	}

	@Override
	protected void applyUserSelection() {
		if (Logger.isLoggable("VZWARPDetectionQueryActivity", Log.DEBUG)) {
			Logger.debug("VZWARPDetectionQueryActivity", "user selection is [" + queryResult.toString() + "]");
		}

		// Every stored entry gets the open_wifi risk type, whichever list it goes to.
		int riskType = WifiRiskType.open_wifi.value();
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		// BSSID and SSID come from the connection at the moment the choice is applied, not from
		// when the alert opened.
		String bssid = wifiInfo.getBSSID();
		String ssid = wifiInfo.getSSID();

		// Any other query result stores nothing but still reaches the base class.
		switch (queryResult) {
		case WHITELIST_IT:
			WifiNetworkEntry whiteEntry = new WifiNetworkEntry();
			whiteEntry.timestamp = System.currentTimeMillis();
			// 2 marks a whitelisted network
			whiteEntry.listType = 2;
			whiteEntry.riskType = riskType;
			whiteEntry.bssid = bssid;
			whiteEntry.ssid = ssid;
			WifiNetworkDatabase.getInstance(this).addEntry(whiteEntry);
			break;
		case BLACKLIST_IT:
			WifiNetworkEntry blackEntry = new WifiNetworkEntry();
			blackEntry.timestamp = System.currentTimeMillis();
			// 1 marks a blacklisted network
			blackEntry.listType = 1;
			blackEntry.riskType = riskType;
			blackEntry.bssid = bssid;
			blackEntry.ssid = ssid;
			WifiNetworkDatabase.getInstance(this).addEntry(blackEntry);
			break;
		default:
			break;
		}

		// The base-class handling runs only after the entry is written.
		super.applyUserSelection();
	}
}
