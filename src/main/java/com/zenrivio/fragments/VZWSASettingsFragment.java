/*
 * Settings screen for web protection. Each resume hides the category header and writes the
 * protection switch state into SettingsStore, passing a callback that records a status-change
 * analytics event, and then logs on or off events. On events go through a report session, off
 * events through AnalyticsEvents. setProtectionEnabled lets the host pane set the alert and
 * protection switches together.
 */
package com.zenrivio.fragments;

import android.os.Bundle;

import com.zenrivio.android.mmssuite.SASettingsFragment;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.AnalyticsHelper;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

/**
 * Web security settings preference fragment.
 */

public class VZWSASettingsFragment extends SASettingsFragment implements WebProtectionSettings {

	@Override
	protected void onCreatePreferences(Bundle bundle) {
		super.onCreatePreferences(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		/*
		 * Hide the category header with an empty layout
		 */
		protectionCategory.setLayoutResource(R.layout.lyt_empty);
		// The write and the events happen on every resume, not only when the switch changes, so
		// returning to the screen logs them again.
		if (protectionPref.isChecked()) {
			SettingsStore.getInstance(getContext()).setWebProtectionEnabled(true, this::trackProtectionEnabled);
		    logSafeWebEvent(VZGAEvent.WEB_SECURITY_SAFE_WEB_TURN_ON,getString(R.string.safe_web_on_event_trigger),
                      getString(R.string.safe_web_turn_on_event_label),getString(R.string.safe_web_on_event_label1),
                      getString(R.string.safe_web_screen_name));
		    logSafeWebEvent(VZGAEvent.WEB_SECURITY_SAFE_WEB,getString(R.string.safe_web_on_event_trigger),
		              getString(R.string.safe_web_on_event_label),getString(R.string.safe_web_on_event_label1),
		              getString(R.string.safe_web_screen_name));
		} else {
			SettingsStore.getInstance(getContext()).setWebProtectionEnabled(false, this::trackProtectionDisabled);
			AnalyticsEvents.trackEvent(getContext(), VZGAEvent.WEB_SECURITY_SAFE_WEB_TURN_OFF, null, getString(R.string.safe_web_turn_off_event_label),getString(R.string.safe_web_screen_name));
			AnalyticsEvents.trackEvent(getContext(), VZGAEvent.WEB_SECURITY_SAFE_WEB, null, getString(R.string.safe_web_off_event_label),getString(R.string.safe_web_screen_name));
		}
	}
	/**
	 * Called back by setWebProtectionEnabled; the received flag is logged as text, for example
	 * "true".
	 */
	private void trackProtectionEnabled(boolean enabled) {
		AnalyticsEvents.trackEvent(requireContext(), VZGAEvent.PRODUCT_WEB_PROTECTION_STATUS_CHANGE, "VZWSASettingsFragment", Boolean.toString(enabled), "VZWSASettingsFragment");
	}
	private void trackProtectionDisabled(boolean enabled) {
		AnalyticsEvents.trackEvent(requireContext(), VZGAEvent.PRODUCT_WEB_PROTECTION_STATUS_CHANGE, "VZWSASettingsFragment", Boolean.toString(enabled), "VZWSASettingsFragment");
	}

	@Override
	public void setProtectionEnabled(boolean enable) {
		// Both switches take the same value; VZWSAMMSMainFragment calls this from its popup's OK
		// button with the global setting.
		alertPref.setChecked(enable);
		protectionPref.setChecked(enable);
	}

    /**
     * The last argument becomes the report's trigger action and event_value_pair goes into
     * "Event.Label.1". Nothing is sent while the session is disabled.
     */
    private void logSafeWebEvent(VZGAEvent safe_web_event, String event_track,
                         String event_label, String event_value_pair, String last_trigger_action) {
        ReportSession reportSession = new ReportSessionImpl(getContext());
        if (reportSession.isEnabled()) {
            Report report = AnalyticsHelper.createReport(safe_web_event, getContext(), event_track, event_label, last_trigger_action);
            report.putField("Event.Label.1", event_value_pair);
            reportSession.send(report);
        }
    }

}
