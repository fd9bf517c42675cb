/*
 * Shows and toggles two switches, protection and alerts, whose values live under the boolean keys
 * "protection" and "toast" in the storage from SAStorageAgent, fetched in onCreate.
 * onCreatePreferences uses the license checks to remove, disable or wire each switch to
 * onPreferenceChange. onResume works out the checked states again each time the screen returns.
 * Turning protection on stores true and may open the accessibility guide instead of accepting the
 * change. Turning it off is refused at first and handed to dialog 1, whose turn-off button stores
 * false, unchecks the switch and sends a report.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorServiceClient;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sa.resources.R;
import com.zenrivio.utils.MessageUtils;
import com.ixsarix.utils.StringFormatter;

public class SASettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Stays null when the switch was removed; the handlers compare the incoming preference to
     * these fields by identity.
     */
    protected CheckBoxPreference protectionPref;
    protected CheckBoxPreference alertPref;
    protected PreferenceCategory protectionCategory;
    private SAComponentHolder settingsStorage;

    @Override
    protected void onInitializeAttributes(Context context) {
        mAttrName = "sa|wp";
        mAttrPreferences = R.xml.sa_mms_pref_settings;
        mAttrTitle = context.getText(R.string.mms_sa_main_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read later without null checks by isProtectionOn, onResume and both dialog and change
        // handlers, so it must be set before they run.
        settingsStorage = SAStorageAgent.getSettingsStorage(getActivity());
        setScreenTitle(getString(R.string.dialog_web_security_label));
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);

        Context context = getActivity().getApplicationContext();
        LicenseManager lic = new LicenseManager(context);

        protectionCategory = (PreferenceCategory) findPreference("sa_pref_protection_settings_key");
        protectionPref = (CheckBoxPreference) findPreference("sa_pref_protection_on_key");
        // Two separate license checks: registered (isAvailable) decides whether the protection
        // switch exists at all, and available (isFeatureEnabled) decides whether it can be
        // changed.
        boolean available = lic.isFeatureEnabled(context.getString(R.string.feature_sa));
        boolean registered = lic.isAvailable(context.getString(R.string.feature_sa));

        if (protectionPref != null) {
            // Removing the switch and nulling the field makes onResume and onPreferenceChange skip
            // it.
            if (!registered) {
                if (protectionCategory != null) {
                    protectionCategory.removePreference(protectionPref);
                    protectionPref = null;
                }
            } else {
                if (!available) {
                    if (protectionCategory != null) {
                        // Greyed out with no listener attached, so its value is only ever set by
                        // onResume.
                        protectionPref.setEnabled(false);
                    }
                } else {
                    protectionPref.setOnPreferenceChangeListener(this);
                }
            }
        }

        alertPref = (CheckBoxPreference) findPreference("sa_pref_protection_alert_on_key");
        if (alertPref != null) {
            // The alert switch depends only on available, so it stays on screen even when
            // protection is not registered.
            if (!available) {
                alertPref.setEnabled(false);
            } else {
                alertPref.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * True only when all of these hold: accessibility is not disabled, the stored flag is true, a
     * config exists and it reports enabled. For example, a stored true with accessibility disabled
     * gives false, so the switch shows unchecked.
     */
    private boolean isProtectionOn() {
        return !DeviceAdminChecker.isAccessibilityDisabled(getContext()) && settingsStorage.getBoolean("protection", false)
                && SAComponent.getSaConfig(this.getContext()) != null
                && SAComponent.getSaConfig(this.getContext()).isSaEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (protectionPref != null) {
            // Worked out again on every resume, so a change made elsewhere, such as accessibility
            // enabled from the guide, shows on return.
            protectionPref.setChecked(isProtectionOn());
        }

        if (alertPref != null) {
            alertPref.setChecked(settingsStorage.getBoolean("toast", false));
        }

        protectionCategory.setLayoutResource(R.layout.preference_category_custom_white_bg_title);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref == protectionPref) {
            if (newValue != null && (newValue instanceof Boolean)) {
                // Unchecking is never accepted here: returning false keeps the box checked while
                // dialog 1 asks, and only its turn-off button stores false.
                if (!(Boolean) newValue) {
                    showDialog(1);
                    return false;
                } else {
                    // The flag is stored before the accessibility check, so it stays true even
                    // when the guide opens and the change is refused; isProtectionOn then reports
                    // on once accessibility is enabled.
                    settingsStorage.edit().putBoolean(
                            "protection", true).apply();

                    if (DeviceAdminChecker.isAccessibilityDisabled(getContext())) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            launchAccessibilityGuide(activity);
                        }
                        // Refusing keeps the box unchecked until onResume works it out again.
                        return false;
                    }

                }
            }
        } else if (pref == alertPref) {
            if (newValue != null && (newValue instanceof Boolean)) {
                // The new value is both stored and pushed to the service client, and the change is
                // accepted.
                settingsStorage.edit().putBoolean("toast", (Boolean) newValue).apply();
                SiteAdvisorServiceClient.getInstance(getContext()).setAlertsEnabled((Boolean)newValue);
            }
        }

        // Values that are not Boolean, and other preferences, are accepted as they are.
        return true;
    }

    private void launchAccessibilityGuide(Activity activity) {
        // The extras carry the guide's icon, title, description and the current activity's intent
        // as "base-activity".
        Intent intent = IntentFactory.create(activity, "mcafee.intent.action.accessibility_guide");
        intent.putExtra("icon", R.drawable.accessibility_icon_general);
        intent.putExtra("title", getString(R.string.sa_as_guide_title));
        intent.putExtra("desc", getString(R.string.sa_as_guide_description));
        intent.putExtra("base-activity", getActivity().getIntent());
        String productName = activity.getString(R.string.app_short_name);
        intent.putExtra("product-name", productName);
        intent.putExtra("initiate-feature", "Web Protection");
        // The product name is filled into the steps text.
        intent.putExtra("steps",  StringFormatter.format(getString(R.string.steps_enable_accessibility), new String[]{productName}));
        // Brings an existing instance of the guide forward instead of starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("is-single-feature", true);
        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Id 1 is the dialog shown when the protection switch is unchecked.
        if (1 == id) {
            Activity activity = getActivity();
            AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(activity)
                    .setStyle(1)
                    .setCancelable(false)
                    .setTitle(MessageUtils.format(activity,
                            getString(R.string.dialog_web_security_label),
                            getString(R.string.sa_popup_disabled)));

            // Keep-on does nothing; the box is still checked because the change was refused.
            builder.setPositiveButton(R.string.btn_let_on,
                    0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing here
                        }
                    });

            builder.setNegativeButton(R.string.btn_turn_off,
                    1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Storing false and unchecking by hand is the only way protection
                            // turns off; setChecked does not call the change listener, so the
                            // dialog is not shown again.
                            settingsStorage.edit().putBoolean(
                                    "protection", false).apply();

                            protectionPref.setChecked(false);

                            // A report is sent only while still attached and with reporting
                            // enabled; "desired" false marks a turn-off the user chose.
                            if (getActivity() != null) {
                                ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
                                if (session.isEnabled()) {
                                    Report report = ReportFactory.createReport("event");
                                    report.putField("event", "settings_web_security_disabled");
                                    report.putField("category", "Settings");
                                    report.putField("action", "Web Security Disabled");
                                    report.putField("feature", "General");
                                    report.putField("screen", "Settings - Web Security");
                                    report.putField("interactive", String.valueOf(true));
                                    report.putField("desired", String.valueOf(false));
                                    session.send(report);
                                }
                            }
                        }
                    });


            dialog = builder.create();
        } else {
            // Other ids go to the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    public void setScreenTitle(String title) {
        // Called from onCreate, where the activity is expected to be attached.
        getActivity().setTitle(title);
    }


}
