/*
 * Binds one schedule's switch, interval list and time picker to the SETTINGS entries named by the
 * prefix plus Switch, Interval and TriggerTime. refresh fills the widgets from the stored values.
 * onPreferenceChange stores a change, calls ScanTimeHelper's reschedule, then calls refresh.
 * Turning the switch on goes straight to setScheduleEnabled, while turning it off goes to
 * askToDisable, whose answer has to come back through setScheduleEnabled.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.zenrivio.vsm.config.ConfigStore;

/**
 * A schedule's settings (scheduled scan "Oss", scheduled update "Osu"): its switch, interval in
 * days and time of day (seconds after midnight), kept under SETTINGS; each change reschedules.
 * Turning the switch off is asked first (askToDisable); the answer comes to setScheduleEnabled.
 */
abstract class SchedulePresenter implements SettingsPresenter {
	private final SettingsBaseFragment fragment;
	private final Preference.OnPreferenceChangeListener listener;
	private final String prefix;
	private final String keyPrefix;

	SchedulePresenter(SettingsBaseFragment fragment, Preference.OnPreferenceChangeListener listener,
			String prefix, int preferencesResId) {
		this.fragment = fragment;
		this.listener = listener;
		this.prefix = prefix;
		// For prefix "Oss" this gives "pref_key_oss_", so the widget keys are pref_key_oss_switch,
		// pref_key_oss_interval and pref_key_oss_time.
		this.keyPrefix = "pref_key_" + prefix.toLowerCase() + "_";
		// Loaded here so refresh can find the widgets by key.
		fragment.addPreferencesFromResource(preferencesResId);
	}

	/** Asks the user whether to turn the schedule off. */
	protected abstract void askToDisable();

	private ConfigStore config() {
		return ConfigStore.getInstance(fragment.getActivity());
	}

	private Context context() {
		return fragment.getActivity().getApplicationContext();
	}

	public void refresh() {
		CheckBoxPreference on = fragment.bindCheckBox(keyPrefix + "switch", "SETTINGS", prefix + "Switch", listener);
		// A schedule that was never stored counts as on, and its interval defaults to 1.
		boolean enabled = config().getBoolean("SETTINGS", prefix + "Switch", true);
		if (on != null) {
			on.setChecked(enabled);
		}
		ListPreference interval = (ListPreference) fragment.findPreference(keyPrefix + "interval");
		if (interval != null) {
			interval.setOnPreferenceChangeListener(listener);
			interval.setValue(Integer.toString(config().getInt("SETTINGS", prefix + "Interval", 1)));
			interval.setSummary(interval.getEntry());
			// Interval and time are greyed out while the switch is off.
			interval.setEnabled(enabled);
		}
		TimePickerPreference time = fragment.bindTimePicker(keyPrefix + "time", "SETTINGS", prefix + "TriggerTime", listener);
		if (time != null) {
			time.setEnabled(enabled);
		}
	}

	public void setScheduleEnabled(boolean enabled) {
		config().setValue("SETTINGS", prefix + "Switch", Boolean.toString(enabled));
		ScanTimeHelper.getInstance(context()).reschedule();
		refresh();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if ((keyPrefix + "switch").equals(key)) {
			if (Boolean.TRUE.equals(newValue)) {
				setScheduleEnabled(true);
			} else {
				askToDisable();
			}
			// False keeps the checkbox as it was; its shown state only changes when
			// setScheduleEnabled stores the value and refreshes.
			return false;
		}
		if ((keyPrefix + "interval").equals(key)) {
			config().setValue("SETTINGS", prefix + "Interval", newValue.toString());
		} else if ((keyPrefix + "time").equals(key)) {
			config().setValue("SETTINGS", prefix + "TriggerTime", newValue.toString());
		} else {
			// Keys that belong to no widget of this schedule are left unchanged.
			return false;
		}
		ScanTimeHelper.getInstance(context()).reschedule();
		refresh();
		return true;
	}
}
