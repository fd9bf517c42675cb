/*
 * Settings screen fragment that keeps the real-time scan checkbox and the scan-interval list in
 * step with the app-privacy manager, and writes user changes back to it. refreshPreferences copies
 * the manager's current state into the widgets; it runs when preferences are created and again on
 * every privacy change this fragment observes. The observer is registered after the first refresh
 * and removed in onDestroy. onPreferenceChange applies enabling and interval changes at once, but
 * turning the scan off waits for a confirmation dialog built in onCreateDialog. Enabling and
 * disabling each send an analytics event when reporting is enabled, and onResume may launch a
 * one-time pop-up activity.
 */
package com.zenrivio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.AppPrivacy.config.AppPrivacyObserver;
import com.zenrivio.AppPrivacy.config.ScanIntervalConfig;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.MessageUtils;
import com.zenrivio.verizon.permissions.activities.VZWPopUpActivity;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

public class VZWAPSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, AppPrivacyObserver {

	/**
	 * Reads state from the manager into the widgets and never writes it back; it returns quietly
	 * when the fragment is detached or no manager exists, so observer callbacks that arrive then
	 * do nothing.
	 */
	private void refreshPreferences() {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		final AppPrivacyManager privacyManager = AppPrivacyManager
				.getInstance(activity);
		if (privacyManager == null) {
			return;
		}

		boolean rtsEnabled = privacyManager.isRealtimeScanEnabled();

		CheckBoxPreference pref = (CheckBoxPreference) findPreference("ap_pref_key_realtimescan");

		if (pref != null) {
			// setChecked here is a programmatic change that does not invoke the change listener,
			// so a refresh never loops back into onPreferenceChange.
			if (pref.isChecked() != rtsEnabled) {
				pref.setChecked(rtsEnabled);
			}
			// The listener is attached only once, on the first refresh that finds the checkbox.
			if (pref.getOnPreferenceChangeListener() == null) {
				pref.setOnPreferenceChangeListener(this);
			}
		}

		ScanIntervalConfig config = privacyManager.getScanInterval();

		ListPreference listPref = (ListPreference) findPreference("ap_pref_key_oss_interval");

		if (listPref != null) {
			listPref.setOnPreferenceChangeListener(this);

			if (config != null) {
				// intervalIndex is 1-based and the list is 0-based: intervalIndex 3 selects list
				// position 2, and the summary is then formatted with that entry's label.
				listPref.setValueIndex(config.intervalIndex - 1);
				listPref.setSummary(getString(
						R.string.ap_settings_oss_interval_summary,
						listPref.getEntry()));
			}
		}
		// Hides the general category header by giving it an empty layout; this relies on the
		// category being present in the preference XML.
		HelpPreferenceCategory generalTab = (HelpPreferenceCategory) findPreference("ap_settings_id_category_general");
		generalTab.setLayoutResource(R.layout.lyt_empty);
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		mAttrName = "ap";
		mAttrPreferences = R.xml.ap_main_pref;
		mAttrTitle = context.getText(R.string.privacy_string);
	}

	@Override
	protected void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
		// The refresh runs before the observer is added, so the widgets show the current state
		// before any change notification can arrive.
		refreshPreferences();
		AppPrivacyManager.getInstance(getActivity()).addObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		com.zenrivio.ap.managers.AppPrivacyManager apManager = com.zenrivio.ap.managers.AppPrivacyManager
				.getInstance(activity);
		// The pending flag is cleared before the launch, so a later onResume does not show the
		// same pop-up again.
		if (apManager.isPopUpPending()) {
			apManager.setPopUpPending(false);
			Intent i = new Intent(activity, VZWPopUpActivity.class);
			i.putExtra("pop_up_title",
					getString(R.string.ap_privacy_general_title));
			i.putExtra("pop_up_description",
					getString(R.string.privacy_get_started_desc));
			i.putExtra("pop_up_button_text",
					getString(R.string.ap_tutorial_get_start));
			startActivity(i);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return false;
		}
		final AppPrivacyManager privacyManager = AppPrivacyManager
				.getInstance(activity);
		if (privacyManager == null) {
			return false;
		}

		if ("ap_pref_key_realtimescan".equals(key)) {
			boolean enable = ((Boolean) newValue).booleanValue();
			if (!enable) {
				// The change is applied only after the user confirms the dialog
				showDialog(1);
				// Returning false rejects the change, so the box stays checked unless the dialog's
				// turn-off button unchecks it.
				return false;
			} else {
				// Enabling takes effect immediately: the manager is updated, an "enabled" event is
				// reported, and the flag is mirrored into SettingsStore.
				privacyManager.setRealtimeScanEnabled(true);
				reportPrivacyScanEnabled();
				SettingsStore.getInstance(getActivity().getApplicationContext())
						.setPrivacyScanEnabled(enable);
			}
		} else if ("ap_pref_key_oss_interval".equals(key)) {
			// The new value is the list entry's value string, read as a 1-based index. For
			// example, "2" stores intervalIndex 2 and selects list position 1.
			int interval = Integer.parseInt((String) newValue);

			ScanIntervalConfig config = privacyManager.getScanInterval();

			config.intervalIndex = interval;

			privacyManager.setScanInterval(config);

			ListPreference listPref = (ListPreference) preference;
			listPref.setValueIndex(interval - 1);
			listPref.setSummary(getString(
					R.string.ap_settings_oss_interval_summary,
					listPref.getEntry()));
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dialog) {
		android.app.Activity activity = getActivity();
		if (activity == null) {
			return super.onCreateDialog(dialog);
		}

		switch (dialog) {
		// Dialog id 1 confirms turning the scan off. It cannot be cancelled, so the user must
		// choose one of the two buttons.
		case 1:
			return new AlertDialogCompat.AlertDialogBuilder(activity).setStyle(1)
					.setCancelable(false)
					.setMessage(MessageUtils.format(activity,
							getString(R.string.ap_privacy_dialog_title),
							getString(R.string.ap_popup_disabled)))
					.setPositiveButton(R.string.btn_let_on, 0,
							new DialogInterface.OnClickListener() {
								// Keeping the scan on needs no action, because the change was
								// already rejected and the box is still checked.
								@Override
								public void onClick(DialogInterface dlg,
										int which) {
								}
							})

					.setNegativeButton(R.string.btn_turn_off, 1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg,
										int which) {
									// Turning off writes the config, unchecks the box without
									// re-entering the listener, persists the flag in
									// SettingsStore, and reports a "disabled" event.
									AppPrivacyConfig.getInstance(activity)
											.setRealtimeScanEnabled(false);
									CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager()
											.findPreference(
													"ap_pref_key_realtimescan");
									pref.setChecked(false);
									SettingsStore storageInstance = SettingsStore.getInstance(getActivity()
											.getApplicationContext());
									storageInstance.setPrivacyScanEnabled(false);
									
									if (getActivity() != null) {
										ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
										if (session.isEnabled()) {
											Report report = ReportFactory.createReport("event");
											report.putField("event", "setting_privacy_scan");
											report.putField("category", "Settings");
											report.putField("action", "setting_privacy_scan");
											report.putField("feature", "General");
											report.putField("screen", "Settings - Privacy");
											report.putField("interactive", String.valueOf(true));
											report.putField("desired", String.valueOf(false));
											report.putField("userInitiated", String.valueOf(true));
											report.putField("label", "disabled");
											session.send(report);
										}
									}
								}
							}).create();
		}

		// Any other dialog id falls back to the base fragment.
		return super.onCreateDialog(dialog);
	}

	/**
	 * Sends the same event fields as the disable path in the dialog, with the label "enabled"
	 * instead; nothing is sent when detached or when reporting is off.
	 */
	private void reportPrivacyScanEnabled() {
		if (getActivity() != null) {
			ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
			if (session.isEnabled()) {
				Report report = ReportFactory.createReport("event");
				report.putField("event", "setting_privacy_scan");
				report.putField("category", "Settings");
				report.putField("action", "setting_privacy_scan");
				report.putField("feature", "General");
				report.putField("screen", "Settings - Privacy");
				report.putField("interactive", String.valueOf(true));
				report.putField("desired", String.valueOf(false));
				report.putField("userInitiated", String.valueOf(true));
				report.putField("label", "enabled");
				session.send(report);
			}
		}
	}

	@Override
	public void onDestroy() {
		AppPrivacyManager privacyManager = AppPrivacyManager
				.getInstance(getActivity());
		if (privacyManager != null) {
			// Removing the observer pairs with the registration in onCreatePreferences, so no
			// refresh reaches the fragment after it is destroyed.
			privacyManager.removeObserver(this);
		}
		super.onDestroy();
	}

	@Override
	public void onPrivacyChanged(String msg) {
		// The message text is ignored; any change triggers a full refresh.
		refreshPreferences();
	}

}
