/*
 * Base class for scan settings fragments. It loads the config store in onCreate and offers helpers
 * that find a preference by key, attach a change listener and fill in its stored value and
 * summary. Because those helpers read the config store, they work only after onCreate has run. On
 * low memory it calls finishActivity, which closes the host activity unless a subclass overrides
 * it. notifySettingChanged asks on-access scanning to reapply its switch and refresh its scanners.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.format.DateFormat;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;

import java.util.Calendar;

public class SettingsBaseFragment extends PreferenceFragment {
	private boolean isFirstRun = false;
	private boolean isReady = false;
	private ConfigStore settings = null;

	public static final int[] DEFAULT_MODES = {
		 0
		,1
	};
	
	public static void applyDefault(Context context, int default_mode) {
		
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Gives the toolkit fragment a title from a string resource and a fixed name.
		mAttrTitle = context.getText(R.string.securityscan_string);
		mAttrName = "DONT_COUNT_LEVEL_PREF";
	}
	
	protected TimePickerPreference bindTimePicker(CharSequence title, String grp, String name, Preference.OnPreferenceChangeListener listener) {

		TimePickerPreference preference = (TimePickerPreference) findPreference(title);

		if (preference != null) {
			preference.setOnPreferenceChangeListener(listener);
			// The time is stored as seconds since midnight and read as 0 when unset.
			int triggerTime = settings.getInt(grp, name, 0);
			preference.setTriggerSeconds(triggerTime);
			preference.setSummary(formatTime(triggerTime));
		}
		return preference;
	}
	
	public String formatTime(int seconds) {
		// 30600 seconds gives hour 8 and minute 30; any leftover seconds are dropped.
		int hour = seconds / 3600;
		int minute = (seconds % 3600) / 60;

		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);

		// Formatted by the device's 12- or 24-hour setting, so 8:30 may appear as 8:30 AM or
		// 08:30.
		return DateFormat.getTimeFormat(getActivity()).format(c.getTime());
	}

	protected CheckBoxPreference bindCheckBox(CharSequence title, String grp, String name, Preference.OnPreferenceChangeListener listener) {
		CheckBoxPreference preference = (CheckBoxPreference) findPreference(title);
		if (preference != null) {
			preference.setOnPreferenceChangeListener(listener);
			boolean on = settings.getBoolean(grp, name, false);
			preference.setChecked(on);
		}
		return preference;
	}
	
	protected ListPreference bindListPreference(CharSequence title, String grp, String name, Preference.OnPreferenceChangeListener listener) {
		ListPreference preference = (ListPreference) findPreference(title);
		if(null != preference) {
			preference.setOnPreferenceChangeListener(listener);
			// Stored values are 1-based: value 3 selects entries[2] for the summary, so the value
			// must lie between 1 and the entry count.
			int value = settings.getInt(grp, name, 1);
			preference.setValue(Integer.toString(value));
			CharSequence[] entries = preference.getEntries();
			preference.setSummary(entries[value - 1].toString());
		}
		return preference;
	}

	protected ListPreference bindRequiredListPreference(CharSequence title, String grp, String name, Preference.OnPreferenceChangeListener listener) {
		ListPreference preference = (ListPreference) findPreference(title);
		// Unlike bindListPreference, there is no null check, so the key must exist in the screen.
		preference.setOnPreferenceChangeListener(listener);
		int value = settings.getInt(grp, name, 1);
		preference.setValue(Integer.toString(value));
		CharSequence[] entries = preference.getEntries();
		preference.setSummary(entries[value - 1].toString());
		return preference;
	}
	
	protected ListPreference bindListPreferenceWithFallback(CharSequence title, String grp, String name, String global,	Preference.OnPreferenceChangeListener listener) {
		ListPreference preference = (ListPreference) findPreference(title);
		if(null != preference) {
			preference.setOnPreferenceChangeListener(listener);
			// Values here start at 2, and 2 is the default for both reads.
			int value = settings.getInt(grp, name, 2);
			// A value of 1 defers to the global setting
			if (1 == value){
				value = settings.getInt(grp, global, 2);
			}
			preference.setValue(Integer.toString(value));
			CharSequence[] entries = preference.getEntries();
			// Value 2 maps to entries[0]; a stored 1 with a global value of 3 shows entries[1].
			preference.setSummary(entries[value - 2].toString());
		}
		return preference;
	}

	public void finishActivity() {
		this.getActivity().finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = ConfigStore.getInstance(this.getActivity());
		// Flag setup runs only on a fresh start, not when the fragment is recreated from saved
		// state.
		if (savedInstanceState == null) {
			ConfigFlags.initialize(this.getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Subclasses that override finishActivity with an empty body keep their activity open
		// here.
		finishActivity();
	}

	/** A scan setting changed (its id): the on-access scanning applies the settings again. */
	public static void notifySettingChanged(Context context, int settingId) {
		com.zenrivio.vsm.impl.realtime.OasInitializer.applyScanSwitch(context);
		com.zenrivio.vsm.impl.realtime.OasLauncher.getInstance(context).refreshScanners(false);
	}
}
