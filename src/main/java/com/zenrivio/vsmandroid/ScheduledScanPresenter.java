/*
 * The scheduled scan's presenter runs the shared schedule logic with prefix "Oss" on the
 * scheduled-scan preference screen; turning its switch off opens the fragment's disable dialog.
 */
package com.zenrivio.vsmandroid;

import android.preference.Preference;

import com.zenrivio.vsm.resources.R;

/** The scheduled scan's settings ("Oss"). */
public class ScheduledScanPresenter extends SchedulePresenter {
	private final ScheduledScanSettingsFragment fragment;

	private ScheduledScanPresenter(ScheduledScanSettingsFragment fragment, Preference.OnPreferenceChangeListener listener) {
		super(fragment, listener, "Oss", R.xml.vsm_settings_scheduled_scan);
		this.fragment = fragment;
	}

	/**
	 * Instances are built only through this factory, which returns them as SettingsPresenter.
	 */
	public static SettingsPresenter create(ScheduledScanSettingsFragment fragment, Preference.OnPreferenceChangeListener listener) {
		return new ScheduledScanPresenter(fragment, listener);
	}

	@Override
	protected void askToDisable() {
		fragment.showDisableDialog();
	}
}
