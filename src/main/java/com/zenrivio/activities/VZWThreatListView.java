/*
 * Extends the threat list with a banner that reflects the scan result and with analytics for
 * launches from the malware notification. The banner shows an OK image and hides the empty view
 * when the threat list is empty, and an orange alert image otherwise. If the launching intent
 * carries a "Nopermission" extra, the banner title becomes the no-threats text. Each intent,
 * including the first one from onCreate, is checked for the notification key.
 */
package com.zenrivio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.vsmandroid.ThreatListView;
import com.quavevex.suite.R;

public class VZWThreatListView extends ThreatListView implements
		ActionBarListener2, ActivityPlugin {
	private static final String LOG_TAG = VZWThreatListView.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.vsm_str_title_ods_summary));
		// Passes the launch intent through the same path as later intents, so a first launch from
		// the notification is also tracked.
		onNewIntent(getIntent());
	}

	@Override
	protected void updateBannerText() {
		super.updateBannerText();
		ImageView img = findViewById(R.id.id_banner_image);
		TextView txt = findViewById(R.id.id_banner_title);

		// threats is inherited from the base list; with no threats the empty view is hidden
		// because the banner already reports a finished scan.
		if (threats.isEmpty() == true) {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			img.setContentDescription(getString(R.string.scan_completed));
			img.setImageResource(R.drawable.ic_ok);
		} else {
			img.setContentDescription(getString(R.string.alert));
			img.setImageResource(R.drawable.ic_scansummaryorange);
		}

		Intent intent = getIntent();
		// The extra must be present and equal "Nopermission" ignoring case; otherwise the title
		// set by the base banner update is kept.
		if (intent != null && intent.hasExtra("Nopermission")
				&& intent.getStringExtra("Nopermission")
						.equalsIgnoreCase("Nopermission")) {
			txt.setText(R.string.no_threats_found);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		// getExtras() returns null for an intent without extras, so that case is checked before
		// the key lookup.
		if (bundle != null
				&& bundle
						.containsKey("MalwareDetectedNotification")) {
			if (Logger.isLoggable(LOG_TAG, 3)) {
				Logger.debug(LOG_TAG,
						"User clicked on Malware detected notification send analytics");
			}
			AnalyticsEvents.trackEvent(this,
					VZGAEvent.CAMPAIGN_MALWARE_DETECTED_NOTIFICATION,
					"inapp", null, getString(R.string.vsm_str_title_ods_summary));
		}
	}
}
