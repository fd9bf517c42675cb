/*
 * Shows the open or WEP Wi-Fi alert, reusing the base popup for everything except the WEP case and
 * the analytics. updateThreatView records the authentication type from the intent before the base
 * class builds the view, so showOpenWifiView can switch to WEP text. handleResult turns the user's
 * choice into one disconnect or remain-connected report tagged with the alerted SSID. It then
 * hands the result to the base class. A screen report is sent once on creation.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sdk.wifi.impl.result.WifiAuthType;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.wifi.common.WifiConstants;
import com.zenrivio.wifi.config.WifiConfigValues;
import com.zenrivio.wifisecurity.resources.R;

public class OpenWiFiDetectionActivity extends WiFiPopUpBaseActivity {
	private static String logTag = OpenWiFiDetectionActivity.class.getSimpleName();
	private static boolean alertShown = false;
	private int authType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(logTag, "onCreate");

		super.onCreate(savedInstanceState);
		reportOpenWifiScreen(getApplicationContext());
	}
	
	@Override
	protected void updateThreatView(Intent intent) {
		Bundle extraBdl = intent.getBundleExtra("extra_info");
        if (extraBdl != null) {
        	// Stored before super.updateThreatView runs, because the base view building calls back
        	// into showOpenWifiView, which reads this field.
        	authType = extraBdl.getInt("authentication_type", -1);
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
			Logger.debug(logTag, "mAuthType: " + authType);
		}
        
        super.updateThreatView(intent);
	}
	
	@Override
	protected void showOpenWifiView(View threatView) {
		// A missing type (-1) and any type other than WEP fall through to the base open-network
		// view.
		if (authType == WifiAuthType.WEP.ordinal()) {
			applyThreatStyle(threatView, R.color.wifi_top_color_orange,
	        		R.drawable.ic_wifi_exclaimation, 
	        		R.string.wifi_general_description_unsecured,
	        		ssid, R.string.wifi_threat_type_wep);
		} else {
			super.showOpenWifiView(threatView);
		}
	}
	
	@Override
	protected void handleResult(QueryResult qr) {
		Context context = getApplicationContext();
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiMgr.getConnectionInfo();
		// The reports use the alerted network's SSID, this.ssid, not the current connection's
		// SSID.
		String ssid = this.ssid;
		
		// Remaining connected also stores the SSID as the skipped network, with a synchronous
		// commit.
		if(QueryResult.REMAIN_CONNECTED == qr) {
			WifiConfigValues.getInstance(context)
				.edit()
				.putString(WifiConstants.SKIPPED_NETWORK_KEY, WifiConstants.SKIPPED_NETWORK_PREFIX + ":" + this.ssid)
				.commit();
		}
		// The "remember" results (BLACKLIST_IT, WHITELIST_IT) pass true and add the "Remember"
		// label. The one-time results (DISCONNECT_CURRENT, REMAIN_CONNECTED) pass false. Any other
		// result sends no report.
		if(qr == QueryResult.BLACKLIST_IT) {
			reportDisconnectEvent(context, true, ssid);
		} else if(qr == QueryResult.DISCONNECT_CURRENT) {
			reportDisconnectEvent(context, false, ssid);
		} else if(qr == QueryResult.WHITELIST_IT) {
			reportRemainConnectedEvent(context, true, ssid);
		} else if(qr == QueryResult.REMAIN_CONNECTED) {
			reportRemainConnectedEvent(context, false, ssid);
    	}
		// Reporting and the skipped-network write happen before the base class acts on the result.
		super.handleResult(qr);
	}

	/**
	 * Sends one "wifi_security_disconnect" event. isDesiredFlow only controls whether the
	 * "Remember" label is added.
	 */
	private void reportDisconnectEvent(Context context,
			boolean isDesiredFlow, String ssid) {
		ReportSession reportSession = new ReportSessionImpl(context);
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("event");
		report.putField("event", "wifi_security_disconnect");
		report.putField("feature", "Security");
		report.putField("category", "Web Security");
		report.putField("action", "Disconnect Wi-Fi");
		report.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
		if(isDesiredFlow) {
			report.putField("label", "Remember");
		}
		report.putField("Event.Label.1", ssid);
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("Product_DataUsedBucket", "true");
		report.putField("Product_License", LicenseUtils.getProductLicense(this));

		reportSession.send(report);
		Logger.debug(logTag, "reportEventDisconnectWifi");
	}
	
	/**
	 * Sends one "wifi_security_remain_connected" event. The "desired" field is always "true",
	 * while isDesiredFlow only adds the "Remember" label.
	 */
	private void reportRemainConnectedEvent(Context context,
			boolean isDesiredFlow, String ssid) {
		ReportSession reportSession = new ReportSessionImpl(context);
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("event");
		report.putField("event", "wifi_security_remain_connected");
		report.putField("feature", "Security");
		report.putField("category", "Web Security");
		report.putField("action", "Remain On Wi-Fi");
		report.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
		if(isDesiredFlow) {
			report.putField("label", "Remember");
		}
		report.putField("Event.Label.1", ssid);
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("desired", "true");
		report.putField("Product_License", LicenseUtils.getProductLicense(context));

		reportSession.send(report);
		Logger.debug(logTag, "reportEventConnectWifi");
	}
	
	/**
	 * Called from onCreate, so it runs once per activity instance, not again when the popup is
	 * reused through a new intent.
	 */
	private void reportOpenWifiScreen(Context context) {
		ReportSession reportSession = new ReportSessionImpl(context);
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("screen");
		report.putField("screen", "Wi-Fi Security - Open Wi-Fi Alert");
		report.putField("feature", "Security");
		// userInitiated is sent as an empty string on this screen report, while the event reports
		// send "true".
		report.putField("userInitiated", "");
		report.putField("Product_License", LicenseUtils.getProductLicense(context));

		reportSession.send(report);
		Logger.debug(logTag, "reportScreenOpenWifiAlert");
	}

}
