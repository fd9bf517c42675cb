/*
 * Shows one Wi-Fi protection switch whose value lives under "WiFiprotection" in the ConfigFile
 * from WifiConfigProvider, with a copy kept in SettingsStore. onCreatePreferences uses the license
 * checks to remove the switch, disable it (also clearing the SettingsStore flag) or wire it to
 * onPreferenceChange. onResume shows it checked only when the flag is true and SAComponent reports
 * no missing permissions. Turning it on stores true, starts protection and, if permissions are
 * missing, requests them and refuses the change. Turning it off is refused and handed to dialog 2,
 * whose turn-off button clears the flag, stops protection and reports.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sa.resources.R;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.SettingsStore;

public class SASettingsWIFIFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Null when the feature is not registered, so onResume and onPreferenceChange skip it.
     */
    private CheckBoxPreference wifiProtectionPref;
    private ConfigFile wifiStorage;

    @Override
    protected void onInitializeAttributes(Context context) {
        mAttrName = "sa|wp";
        mAttrPreferences = R.xml.sa_mms_pref_wifi_settings;
        mAttrTitle = context.getText(R.string.mms_wifi_main_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with a ClassCastException if the provider's instance is not a ConfigFile.
        wifiStorage = (ConfigFile) WifiConfigProvider.getInstance(getActivity());
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        Context context = getActivity().getApplicationContext();
        LicenseManager lic = new LicenseManager(context);

        PreferenceCategory protectionCategory = (PreferenceCategory) findPreference("sa_pref_protection_settings_key");
        wifiProtectionPref = (CheckBoxPreference) findPreference("wifi_pref_protection_on_key");
        boolean available = lic.isFeatureEnabled(context.getString(R.string.feature_wifi_protection));
        boolean registered = lic.isAvailable(context.getString(R.string.feature_wifi_protection));

        if (wifiProtectionPref != null) {
            if (!registered) {
                if (protectionCategory != null) {
                    protectionCategory.removePreference(wifiProtectionPref);
                }
                // Nulled even without a category, so the handlers skip the switch from here on.
                wifiProtectionPref = null;
            } else {
                if (!available) {
                    if (protectionCategory != null) {
                        wifiProtectionPref.setEnabled(false);
                        // Each time the preferences are built, a disabled switch also forces the
                        // SettingsStore copy to false; wifiStorage keeps its value.
                        SettingsStore.getInstance(getContext()).setWifiProtectionEnabled(false);
                    }
                } else {
                    wifiProtectionPref.setOnPreferenceChangeListener(this);
                }
            }
        }
    }

    private boolean isWifiProtectionOn(Context context) {
        // For example, a stored true with one required permission missing gives false, so the
        // switch shows unchecked.
        return !SAComponent.hasMissingPermissions(context) && wifiStorage.getBoolean("WiFiprotection", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (wifiProtectionPref != null) {
            wifiProtectionPref.setChecked(isWifiProtectionOn(activity));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Stays false only for a Boolean change on this switch that is turned off or is missing
        // permissions.
        boolean accepted = false;
        if (pref == wifiProtectionPref) {
            if (newValue != null && (newValue instanceof Boolean)) {

                if ((Boolean) newValue) {
                    // The flag, startProtection and the SettingsStore copy are all set before and
                    // whatever the permission outcome, so protection is started even when the
                    // change is refused.
                    wifiStorage.edit().putBoolean("WiFiprotection", true).apply();
                    WifiHelper.getInstance(getContext()).startProtection();
                    Activity activity = getActivity();
                    // With permissions missing the box stays unchecked and a request runs; the
                    // next onResume shows it checked once the permissions are granted.
                    if (activity != null && SAComponent.hasMissingPermissions(activity)) {
                        requestWifiPermissions();
                    } else {
                        accepted = true;
                    }
                    SettingsStore.getInstance(getContext()).setWifiProtectionEnabled(true);
                } else {
                    // Turning off is refused here; only the dialog's turn-off button applies it.
                    showDialog(2);
                }
            } else {
                // Values that are not Boolean, and other preferences, are accepted.
                accepted = true;
            }
        } else {
            accepted = true;
        }

        return accepted;
    }

    protected void requestWifiPermissions() {
        Activity activity = getActivity();
        if (activity != null){
            // Only the denied permissions are passed to the rationale, but the full required list
            // is requested; the cast below requires the host activity to be a BaseActivity.
            String[] rationalePermissions = PermissionUtils.getDeniedPermissions(activity,
                    SAComponent.getRequiredPermissions());

            PermissionUtils.showRationale(activity,
                    "Wi-Fi Security", rationalePermissions, null);

            ((BaseActivity)activity).requestPermissions(SAComponent.getRequiredPermissions(),
                    new BaseActivity.PermissionResultListener() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions,
                                                               boolean[] granteds,
                                                               String[] rationalePermissions,
                                                               boolean[] showRationales) {
                            // The callback's own rationale arrays hide the outer variable of the
                            // same name.
                            PermissionUtils.handleResults(activity.getApplicationContext(),
                                    "Wi-Fi Security",
                                    rationalePermissions, showRationales);
                            // When every permission is granted the flag is written true again; the
                            // box itself is only updated by the next onResume.
                            if (PermissionUtils.allGranted(granteds)) {
                                wifiStorage.edit().putBoolean("WiFiprotection",
                                        true).apply();
                            } else {
                                Logger.debug("EntryFragment", "show no permission toast.");
                                MessageToast.make(getActivity(), R.string.ws_no_permissions_tips,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Id 2 is the dialog shown when the switch is unchecked.
        if (2 == id) {

            Activity activity = getActivity();

            AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(activity).setStyle(1).setMessage(getString(R.string.wifi_popup_disabled));

            // Keep-on does nothing; the box stays checked because the change was refused.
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

                            // Stores false, stops the protection, unchecks by hand and mirrors
                            // the value to SettingsStore, then reports if still attached.
                            wifiStorage.edit().putBoolean(
                                    "WiFiprotection", false).apply();
                            WifiHelper.getInstance(getContext()).stopProtection();

                            // setChecked does not call the change listener, so this does not show
                            // the dialog again.
                            wifiProtectionPref.setChecked(false);
                            SettingsStore.getInstance(getContext()).setWifiProtectionEnabled(false);

                            // A report is sent only while still attached and with reporting
                            // enabled; "desired" false marks a turn-off the user chose.
                            if (getActivity() != null) {
                                ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
                                if (session.isEnabled()) {
                                    Report report = ReportFactory.createReport("event");
                                    report.putField("event", "settings_web_security_wifi_disabled");
                                    report.putField("category", "Settings");
                                    report.putField("action", "Wi-Fi Security Disabled");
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

}
