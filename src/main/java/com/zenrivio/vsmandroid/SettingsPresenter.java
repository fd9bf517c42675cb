package com.zenrivio.vsmandroid;

import android.preference.Preference;

/**
 * Holds a settings screen's preferences: fills them from the configuration and writes the
 * user's changes back.
 */
public interface SettingsPresenter {
	boolean onPreferenceChange(Preference preference, Object newValue);
}
