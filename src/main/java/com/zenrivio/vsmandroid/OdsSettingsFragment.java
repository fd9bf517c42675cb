/*
 * Hosts the on-demand scan settings screen. Preference changes and activity results pass straight
 * to an OdsSettingsHandler created in onCreate. The screen re-reads its values when it resumes and
 * when a watched config entry changes. It listens to ConfigStore only between onResume and
 * onPause, so edits made while it is hidden are picked up by the refresh on the next resume.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.vsm.config.ConfigStore;

public class OdsSettingsFragment extends SettingsBaseFragment
        implements Preference.OnPreferenceChangeListener, ConfigStore.ConfigListener {

    private SettingsHandler settingsHandler;
    private ConfigStore config = null;

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return settingsHandler.handlePreferenceChange(preference, newValue);
    }

    protected void initPreferences() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsHandler = OdsSettingsHandler.create(this, this);
        config = ConfigStore.getInstance(getActivity());
        initPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSettings();
        config.registerListener(this);
    }

    @Override
    public void onPause() {
        config.unregisterListener(this);
        super.onPause();
    }

    /**
     * runOnUiThread runs the refresh at once on the UI thread and posts it from any other thread.
     * No refresh happens once the fragment has lost its activity.
     */
    private void refreshSettings() {
        Activity act = this.getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The handler is cast to OdsSettingsHandler because refresh is not part of the
                    // SettingsHandler type it is stored as.
                    if (settingsHandler != null) {
                        ((OdsSettingsHandler) settingsHandler).refresh();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        settingsHandler.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finishActivity() {}

    @Override
    public void onSettingChanged(String id, String value) {
        // Only these scan-related keys trigger a refresh; other config changes are ignored here.
        if (id.equals("OdsType") ||
            id.equals("PackageScan") ||
            id.equals("MessageScan") ||
            id.equals("OdsScanPathIndex") ||
            id.equals("OdsScanPathReal") ||
            id.equals("OdsScanCompress") ||
            id.equals("OdsCloudScan")) {
            refreshSettings();
        }
    }

}
