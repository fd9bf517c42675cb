/*
 * Shows the support settings screen, which has an app logging checkbox and an FAQ entry. Ticking
 * the checkbox saves the choice in SettingsStore and broadcasts a start or stop intent for debug
 * logging. onResume reloads the checkbox from SettingsStore. A LoggingCallback is registered with
 * DebugLogger in onCreate and removed in onDestroy; when logging is turned off elsewhere, it
 * unticks the checkbox and clears the flag in VerizonSettings. The FAQ entry opens a fixed address
 * in the in-app web view.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.vsmandroid.EntryPreference;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.logging.DebugLogger;
import com.ixsarix.utils.logging.LoggingCallback;
import com.quavevex.suite.R;

public class AppLoggingSupportSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    protected PreferenceCategory settingsCategory; 
    protected CheckBoxPreference appLoggingCheckBox;
    
    private Activity activity;
    private LoggingCallback loggingCallback;

    @Override
    protected void onInitializeAttributes(Context context) {
        // Sets the name, preference XML and title fields held by the base PreferenceFragment.
        mAttrName = "app_logging";      
        mAttrPreferences = R.xml.app_logging_pref_settings;
        mAttrTitle = context.getText(R.string.support_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity is cached here and used by most later methods, including onDestroy, so
        // those methods assume onCreate has already run.
        activity = getActivity();
        setActivityTitle(getString(R.string.app_logging_support_settings_title));
        
        loggingCallback = new LoggingCallback() {
            @Override
            public void onLoggingDisabled() {
                // The checkbox and settings updates run inside a Runnable handed to
                // TaskRunner.post, not directly in the callback.
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        // This path only turns logging off; turning it on happens only through
                        // onPreferenceChange.
                        appLoggingCheckBox.setChecked(false);                       
                        VerizonSettings verizonSettings = VerizonSettings.getInstance(activity.getApplicationContext());
                        verizonSettings.setAppLoggingEnabled(false);                        
                    }
                });
            }
        };
        
        DebugLogger debugLogger = DebugLogger.getInstance(activity.getApplicationContext());
        debugLogger.registerCallback(loggingCallback);
        
        trackSupportView();
    }

    @Override
    public void onDestroy() {
        // Removes the same callback instance that onCreate registered.
        DebugLogger.getInstance(activity.getApplicationContext()).unregisterCallback(loggingCallback);
        super.onDestroy();
    }

    private void trackSupportView() {
        AnalyticsEvents.trackScreen(activity.getApplicationContext(), getString(R.string.label_support), null);
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        // These keys must match those in app_logging_pref_settings, and the casts fail if a key
        // names a different preference type.
        settingsCategory = (PreferenceCategory) findPreference("app_settings_key");
        appLoggingCheckBox = (CheckBoxPreference) findPreference("app_settings_pref_key");
        appLoggingCheckBox.setOnPreferenceChangeListener(this);

        EntryPreference entryFaqItem = (EntryPreference) findPreference("pref_key_faq");
        entryFaqItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String faqUrl = "https://home.vendor.example/root/campaign.aspx?cid=239228";
                openFaqUrl(faqUrl);
                // Returning false reports that this listener did not consume the click.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checkbox is reloaded from SettingsStore on each resume, so it reflects changes made
        // while the screen was hidden.
        if (appLoggingCheckBox != null) {
            SettingsStore settingsStore = SettingsStore.getInstance(activity.getApplicationContext());
            appLoggingCheckBox.setChecked(settingsStore.isAppLoggingEnabled());
        }

        settingsCategory.setLayoutResource(R.layout.preference_category_custom_white_bg_title);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only Boolean values from the logging checkbox are saved. Any other change is still
        // accepted, because the method always returns true.
        if ((preference == appLoggingCheckBox) && (newValue != null) && (newValue instanceof Boolean)) {
            SettingsStore settingsStore = SettingsStore.getInstance(activity.getApplicationContext());
            Boolean val = (Boolean) newValue;
            settingsStore.setAppLoggingEnabled(val);
            // The new value is stored first; true then broadcasts DEBUG_LOGGING_START and false
            // broadcasts DEBUG_LOGGING_STOP.
            if (val) {
                Intent intent = new Intent(QuaveVexIntents.DEBUG_LOGGING_START.getIntentObj(activity.getApplicationContext()));
                activity.getApplicationContext().sendBroadcast(intent);
            } else {
                Intent intent = new Intent(QuaveVexIntents.DEBUG_LOGGING_STOP.getIntentObj(activity.getApplicationContext()));
                activity.getApplicationContext().sendBroadcast(intent);
            }
        }
        return true;
    }

    public void setActivityTitle(String title) {
        activity.setTitle(title);
    }

    private void openFaqUrl(String faqUrl) {
        Intent intent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(getActivity().getApplicationContext());
        // setFlags replaces any flags already on the intent, and NEW_TASK is added on top.
        // SINGLE_TOP reuses a web view activity that is already at the top of the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", faqUrl);
        intent.putExtra("title", getString(R.string.app_pref_faq));
        startActivity(intent);
    }
}
