/*
 * The scheduled update's presenter runs the shared schedule logic with prefix "Osu" on the
 * scheduled-update preference screen; turning its switch off opens the fragment's disable dialog.
 */
package com.zenrivio.vsmandroid;

import android.preference.Preference;

import com.zenrivio.vsm.resources.R;

/** The scheduled signature update's settings ("Osu"). */
public class ScheduledUpdatePresenter extends SchedulePresenter {
	private final ScheduledUpdateSettingsFragment fragment;

	private ScheduledUpdatePresenter(ScheduledUpdateSettingsFragment fragment, Preference.OnPreferenceChangeListener listener) {
		super(fragment, listener, "Osu", R.xml.vsm_settings_scheduled_update);
		this.fragment = fragment;
	}

	/**
	 * Instances are built only through this factory, which returns them as SettingsPresenter.
	 */
	public static SettingsPresenter create(ScheduledUpdateSettingsFragment fragment, Preference.OnPreferenceChangeListener listener) {
		return new ScheduledUpdatePresenter(fragment, listener);
	}

	@Override
	protected void askToDisable() {
		fragment.showDisableDialog();
	}
}
