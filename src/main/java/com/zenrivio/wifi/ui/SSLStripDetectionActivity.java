/*
 * Shows a popup for an SSL strip alert and adds analytics to the base class's handling. onCreate
 * sends a screen report, and handleResult sends a disconnect or remain-connected event for the
 * user's choice before passing the result on to the base implementation. Every report is skipped
 * when the report session is disabled, and in that case handleResult still reaches the base class.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.LicenseUtils;

public class SSLStripDetectionActivity extends WiFiPopUpBaseActivity {
	private static String logTag = SSLStripDetectionActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(logTag, "onCreate");
		
		super.onCreate(savedInstanceState);
		reportStripScreen(getApplicationContext());
	}
	@Override
	protected void handleResult(QueryResult qr) {
		Context context = getApplicationContext();
		// The remembered choices, BLACKLIST_IT and WHITELIST_IT, pass true and add the Remember
		// label, while the others pass false. Any other value sends no event but still reaches the
		// base class.
		if(qr == QueryResult.BLACKLIST_IT) {
			reportDisconnectEvent(context, true);
		} else if(qr == QueryResult.DISCONNECT_CURRENT) {
			reportDisconnectEvent(context, false);
		} else if(qr == QueryResult.WHITELIST_IT) {
			reportRemainConnectedEvent(context, true);
		} else if(qr == QueryResult.REMAIN_CONNECTED) {
			reportRemainConnectedEvent(context, false);
    	}
		super.handleResult(qr);
	}
	
	/**
	 * desired is always sent as true; isDesiredFlow controls only the label. Unlike the
	 * remain-connected report, this one carries no Product_License field.
	 */
	private void reportDisconnectEvent(Context context, boolean isDesiredFlow) {
		ReportSession reportSession = new ReportSessionImpl(context);
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("event");
		report.putField("event", "wifi_security_disconnect");
		report.putField("feature", "Security");
		report.putField("category", "Web Security");
		report.putField("action", "Disconnect Wi-Fi");
		report.putField("screen", "Wi-Fi Security - Strip Alert");
		if(isDesiredFlow) {
			report.putField("label", "Remember");
		}
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("desired", "true");

		reportSession.send(report);
		Logger.debug(logTag, "reportEventDisconnectWifi");
	}
	
	private void reportRemainConnectedEvent(Context context, boolean isDesiredFlow) {
		ReportSession reportSession = new ReportSessionImpl(context);
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("event");
		report.putField("event", "wifi_security_remain_connected");
		report.putField("feature", "Security");
		report.putField("category", "Web Security");
		report.putField("action", "Remain On Wi-Fi");
		report.putField("screen", "Wi-Fi Security - Strip Alert");
		if(isDesiredFlow) {
			report.putField("label", "Remember");
		}
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("desired", "true");
		report.putField("Product_License", LicenseUtils.getProductLicense(context));

		reportSession.send(report);
		Logger.debug(logTag, "reportEventConnectWifi");
	}
	
	private void reportStripScreen(Context context) {
		ReportSession reportSession = new ReportSessionImpl(context);
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("screen");		
		report.putField("screen", "Wi-Fi Security - Strip Alert");
		report.putField("feature", "Security");
		// userInitiated is sent as an empty string for this screen view.
		report.putField("userInitiated", "");

		reportSession.send(report);
		Logger.debug(logTag, "reportScreenStripAlert");
	}
}
