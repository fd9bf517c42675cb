package com.zenrivio.vsmandroid;

import android.content.Intent;
import android.preference.Preference;

/**
 * Holds a settings screen's preferences: writes the user's changes to the configuration and
 * takes the results of the screens it opens.
 */
public interface SettingsHandler {
    boolean handlePreferenceChange(Preference preference, Object newValue);

    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
