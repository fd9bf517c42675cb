/*
 * Shows one web-protection checkbox preference and keeps it in step with the stored "protection"
 * flag and the accessibility check. On start it registers for settings-storage changes, redraws
 * the checkbox and pushes its checked state to SettingsStore. Any later storage change redraws it
 * again, until the listener is removed on stop. Clicking flips the stored flag and, when turning
 * protection on while accessibility is reported disabled, opens an accessibility guide. State
 * changes are reported as analytics events through the callback handed to SettingsStore.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sa.resources.R;
import com.ixsarix.utils.StringFormatter;
import com.zenrivio.wsstorage.SettingsStore;

public class SAAutoSettingsFragment extends
		PreferenceFragment implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener, ConfigFile.Listener {
	@Override
	protected void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);

		// A failure to inflate the preference XML is swallowed, leaving the screen without its
		// preferences.
		try {
			addPreferencesFromResource(R.xml.preference_sa_popup);
		} catch ( Exception e ) {
			// ignore
		}
	}
	
    @Override
	public void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so storage changes redraw the checkbox only while
		// the fragment is started.
		SAStorageAgent.getSettingsStorage(getActivity()).addListener(this);
		syncPreferenceState();
		reportCurrentProtectionState();
	}
    
    @Override
    public void onStop() {
    	super.onStop();
		SAStorageAgent.getSettingsStorage(getActivity()).removeListener(this);
    }
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The checkbox supplies a Boolean; returning true below lets it keep the new checked
			// state.
			final Boolean isProtectionOn = (Boolean) newValue;
			//noinspection Java8Lambdas
			SettingsStore.getInstance(getActivity().getApplicationContext())
					.setWebProtectionEnabled(isProtectionOn, isChecked -> reportWebProtectionChange(isChecked));
		return true;
	}

	/**
	 * Sends nothing when the report session is disabled; the label is "true" or "false" from the
	 * passed state, and interactive and userInitiated are both fixed to "false".
	 */
	private void reportWebProtectionChange(boolean isProtectionOn) {
		final ReportSession reporter = new ReportSessionImpl(getContext());
		if (reporter.isEnabled()) {
			final Report event = ReportFactory.createReport("event");
			event.putField("event", "product_web_protection_status_change");
			event.putField("category", "Security");
			event.putField("action", "Web Protection Status Change");
			event.putField("feature", "Web Security");
			event.putField("label", Boolean.toString(isProtectionOn));
			event.putField("screen", SAAutoSettingsFragment.class.getSimpleName());
			event.putField("interactive", String.valueOf(false));
			event.putField("userInitiated", String.valueOf(false));
			reporter.send(event);
		}
	}
	
	/**
	 * On only when accessibility is not reported disabled and the stored flag is true, with a
	 * missing flag read as false. Example: flag true but accessibility disabled gives false.
	 */
	private boolean isWebProtectionOn(Context context) {
		final Boolean isDeviceAdminAdded = DeviceAdminChecker.isAccessibilityDisabled(getContext());
		return !isDeviceAdminAdded &&
				SAStorageAgent.getSettingsStorage(context)
				.getBoolean("protection", false);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		final Activity activity = getActivity();
		if ( activity != null ) {
			final String prefKey = preference.getKey();
			if ("sa_pref_protection_settings_key".equals(prefKey)) {
				// Inverts the effective state, not the raw flag: with accessibility disabled the
				// effective state is false, so true is written.
				final boolean wp_enable = !isWebProtectionOn(activity);
				SAStorageAgent.getSettingsStorage(activity).edit().putBoolean("protection",
						wp_enable).apply();

				// Only a turn-on while accessibility is disabled opens the guide and returns true;
				// every other path returns false.
				if (wp_enable && DeviceAdminChecker.isAccessibilityDisabled(getContext())) {
					launchAccessibilityGuide(activity);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * REORDER_TO_FRONT brings an existing guide activity forward instead of stacking another; the
	 * step text has the app's short name formatted into it.
	 */
	private void launchAccessibilityGuide(Activity activity) {
		Intent intent =	IntentFactory.createIntent(activity,
				"mcafee.intent.action.accessibility_guide");
		intent.putExtra("icon", R.drawable.accessibility_icon_general);
		intent.putExtra("title", getString(R.string.sa_as_guide_title));
		intent.putExtra("desc", getString(R.string.sa_as_guide_description));
		final Intent saintent = new Intent("mcafee.vzw.intent.action.main.sa");
		saintent.putExtra("accessibility:self_launch", true);
		intent.putExtra("base-activity", saintent);
		final String appName = activity.getString(R.string.app_short_name);
		intent.putExtra("product-name", appName);
		intent.putExtra("initiate-feature", "Web Protection");
		intent.putExtra("steps",
				StringFormatter.format(
						getString(R.string.steps_enable_accessibility),
						new String[]{appName}));
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("is-single-feature", true);
		startActivity(intent);
	}
	
	/**
	 * Uses the same rule as isWebProtectionOn, reattaches both listeners on each call, and is
	 * skipped when no activity is attached.
	 */
	private void syncPreferenceState() {
		final Activity activity = getActivity();
		if ( activity != null ) {
			CheckBoxPreference preference = (CheckBoxPreference) findPreference("sa_pref_protection_settings_key");
			final Boolean isDeviceAdminAdded = DeviceAdminChecker.isAccessibilityDisabled(getContext());
			final boolean isChecked = isDeviceAdminAdded == false &&
                    SAStorageAgent.getSettingsStorage(activity)
                    .getBoolean("protection", false);
			preference.setChecked(isChecked);
			preference.setOnPreferenceChangeListener(this);
			preference.setOnPreferenceClickListener(this);

			reportCurrentProtectionState();
		}
	}

	/**
	 * Any key change triggers a full resync, whichever key it was.
	 */
	@Override
	public void onStorageChanged(ConfigFile configFile, String key) {
		syncPreferenceState();
	}

	/**
	 * Called from onStart, onResume and every resync.
	 */
	private void reportCurrentProtectionState() {
		final CheckBoxPreference protectionPreference = (CheckBoxPreference) findPreference("sa_pref_protection_settings_key");
		final boolean currentProtectionState = protectionPreference.isChecked();
		SettingsStore.getInstance(getActivity().getApplicationContext())
				.setWebProtectionEnabled(currentProtectionState, reportedProtectionState -> reportWebProtectionChange(reportedProtectionState));
	}

	@Override
	public void onResume() {
		super.onResume();
		reportCurrentProtectionState();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
