/*
 * Shows a settings screen with one Wi-Fi protection checkbox and keeps it in step with the shared
 * config store's "WiFiprotection" flag. onCreatePreferences uses the license state to remove the
 * checkbox, disable it, or attach onPreferenceChange to it. Turning protection on writes the flag,
 * asks for any missing permissions and starts protection. Turning it off goes through a
 * confirmation dialog, whose turn-off button clears the flag, stops protection and sends a report
 * event. The store listener is active between onStart and onStop, and its callbacks refresh the
 * checkbox through a posted task.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.mmssuite.SAComponent;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.MessageFormatter;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

/**
 * Implements both listener interfaces so one instance receives checkbox edits and config store
 * changes.
 */
public class VZWWifiSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, ConfigFile.Listener {
    /**
     * Wi-Fi protection toggle
     */
    private CheckBoxPreference wifiProtectionPreference;
    /**
     * Set in onCreate and used by every later callback, so it is null before onCreate runs.
     */
    private ConfigFile wifiController;

    @Override
    protected void onInitializeAttributes(Context context) {
        mAttrName = "wp";

        // PreferenceFragment
        mAttrPreferences = R.xml.wifi_mms_pref_settings;

        // Toolbar
        mAttrTitle = context.getText(R.string.mms_wifi_main_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is added in onStart and removed in onStop.
        wifiController = (ConfigFile) WifiConfigProvider.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        wifiController.addListener(this);
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);

        // The application context is used for the license and string lookups below.
        Context ctx = getActivity().getApplicationContext();
        LicenseManager feature = new LicenseManager(ctx);

        // Get protection settings category
        PreferenceCategory pinCategory = (PreferenceCategory) findPreference("sa_pref_protection_settings_key");

        // Without the category, wifiProtectionPreference stays null, and onResume then skips all
        // checkbox syncing.
        if (pinCategory == null) {
            return;
        }

        // Use an empty layout for the category
        pinCategory.setLayoutResource(R.layout.lyt_empty);

        // Get Wi-Fi protection preference
        wifiProtectionPreference = (CheckBoxPreference) findPreference("wifi_pref_protection_on_key");

        boolean setonoff = feature.isFeatureEnabled(ctx.getString(R.string.feature_wifi_protection));

        // isAvailable decides whether the checkbox is shown at all, and isFeatureEnabled decides
        // whether it can be used; for example, available but not enabled leaves it visible and
        // greyed out.
        boolean showonoff = feature.isAvailable(ctx.getString(R.string.feature_wifi_protection));

        // See if Wi-Fi protection is supported; if not, remove option
        if (wifiProtectionPreference != null) // Setting the listeners only when
                                              // the preferences exist.
        {
            if (!showonoff) {
                pinCategory.removePreference(wifiProtectionPreference);
                // Nulling the field makes onResume and onPreferenceChange ignore the removed
                // preference.
                wifiProtectionPreference = null;
            } else {
                if (!setonoff) {
                    // Without license, disable the option
                    wifiProtectionPreference.setEnabled(false);
                    // Also clears the stored setting, so an unlicensed install never keeps
                    // protection recorded as on.
                    SettingsStore.getInstance(getContext()).setWifiProtectionEnabled(false);
                } else {
                    // Only the licensed case gets a change listener here; onStorageChanged also
                    // attaches it later.
                    wifiProtectionPreference.setOnPreferenceChangeListener(this);
                }
            }
        }
    }

    /**
     * Both conditions must hold: with the flag true but a required permission missing, this
     * returns false and the checkbox shows unchecked.
     */
    private boolean isWifiProtectionEnabled(Context ctx) {
        return !SAComponent.hasMissingPermissions(ctx) && wifiController.getBoolean("WiFiprotection", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (wifiProtectionPreference != null) {
            // Each resume re-syncs the checkbox and starts or stops protection to match, which
            // also picks up permission changes made outside the app.
            wifiProtectionPreference.setChecked(isWifiProtectionEnabled(activity));
            if (isWifiProtectionEnabled(activity)) {
                WifiHelper.getInstance(getContext()).startProtection();
            } else {
                WifiHelper.getInstance(getContext()).stopProtection();
            }
        }
    }

    /**
     * Returning true lets the checkbox take the new value, and false keeps its old state; both the
     * permission-missing path and the turn-off path return false.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logger.info("onStorageChanged", "onPreferenceChange");
        boolean handled = true;
        if (preference == wifiProtectionPreference) {

            // Values that are not Boolean skip all handling and are accepted with handled still
            // true.
            if (newValue != null && newValue instanceof Boolean) {
                if (((Boolean) newValue).booleanValue()) {
                    // The flag is written before the permission check, so it stays true even when
                    // the permission request is pending.
                    wifiController.edit().putBoolean("WiFiprotection", true).apply();
                    FragmentActivity activity = getActivity();
                    // A detached fragment (null activity) is treated as having all permissions.
                    if (activity == null || !SAComponent.hasMissingPermissions(activity)) {
                        handled = true;
                    } else {
                        requestLocationPermission();
                        handled = false;
                    }
                    Logger.debug("VZWWifiSettingsFragment", "location permission is given init connection enableRealtimeScan##--");
                    startWifiScanning();
                    WifiHelper.getInstance(getContext()).startProtection();
                    SettingsStore.getInstance(getContext()).setWifiProtectionEnabled(((Boolean) newValue).booleanValue());
                } else {
                    // Turning off only opens the confirmation dialog; the checkbox keeps its
                    // checked state unless the dialog's turn-off button is pressed.
                    showDialog(DIALOG_WIFI_SECURITY_ID);
                    handled = false;
                }
            }
        }

        return handled;
    }

    /**
     * Shows a rationale listing only the denied permissions, then requests the full required set;
     * the host activity must be a BaseActivity for the cast to succeed.
     */
    protected void requestLocationPermission() {
        // Explain the missing permissions, then request them.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionUtils.showRationale(activity, "Wi-Fi Security",
                PermissionUtils.getDeniedPermissions(activity, SAComponent.getRequiredPermissions()), null);
        ((BaseActivity) activity).requestPermissions(SAComponent.getRequiredPermissions(),
                new BaseActivity.PermissionResultListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, boolean[] grants, String[] auditedTexts,
                            boolean[] results) {
                        PermissionUtils.handleResults(activity.getApplicationContext(), "Wi-Fi Security", auditedTexts,
                                results);
                        // Only when every permission is granted is the flag rewritten to true; on
                        // any denial the flag keeps its earlier value, but isWifiProtectionEnabled
                        // still reports off while permissions are missing.
                        if (PermissionUtils.allGranted(grants)) {
                            wifiController.edit().putBoolean("WiFiprotection", true).apply();
                        } else {
                            Logger.debug("VZWWifiSettingsFragment", "show no permission toast.");
                            MessageToast.makeText(getActivity(), R.string.ws_no_permissions_tips, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Shared by showDialog in onPreferenceChange and the ID match in onCreateDialog.
     */
    private static final int DIALOG_WIFI_SECURITY_ID = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        if (DIALOG_WIFI_SECURITY_ID == id) {
            final FragmentActivity activity = getActivity();
            // The dialog cannot be cancelled, so the user must pick a button; the let-on button
            // does nothing, which leaves protection and the checkbox as they were.
            return new AlertDialogCompat.AlertDialogBuilder(activity)
                    .setType(1).setCancelable(false)
                    .setMessage(MessageFormatter.format(getActivity(), getString(R.string.label_wifi_security),
                            getString(R.string.wifi_popup_security_disabled)))
                    .setPositiveButton(R.string.btn_let_on, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(R.string.btn_turn_off, 1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The turn-off steps run in this order: clear the flag, uncheck the
                            // box, stop the Wi-Fi work, update the settings store, then report.
                            wifiController.edit().putBoolean("WiFiprotection", false).apply();
                            wifiProtectionPreference.setChecked(false);
                            // Stop wifi jobs
                            stopWifiScanning();
                            WifiHelper.getInstance(getContext()).stopProtection();
                            SettingsStore.getInstance(getContext()).setWifiProtectionEnabled(false);
                            // The disable event is sent only while the fragment is attached and
                            // the report session is enabled.
                            if (getActivity() != null) {
                                ReportSession session = new ReportSessionImpl(
                                        VZWWifiSettingsFragment.this.getActivity().getApplicationContext());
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
                    }).create();
        }
        // Any other dialog ID goes to the base fragment.
        return super.onCreateDialog(id);
    }

    @Override
    public void onStorageChanged(ConfigFile file, String property) {
        // Only these three property names trigger a refresh; all other store changes are ignored.
        if (property.equals("protection") || property.equals("WiFiprotection")
                || property.equals("accesibility_enabled")) {
            // The refresh is posted to TaskRunner instead of running inside the store callback.
            TaskRunner.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        wifiProtectionPreference.setChecked(isWifiProtectionEnabled(getActivity()));
                        // Re-attaches the change listener, so after a relevant store change the
                        // checkbox reports edits to this fragment again.
                        wifiProtectionPreference.setOnPreferenceChangeListener(VZWWifiSettingsFragment.this);
                    } catch (Exception e) {

                    }
                }
            });
        }

    }


    @Override
    public void onStop() {
        // Pairs with addListener in onStart.
        wifiController.removeListener(this);

        super.onStop();
    }

    /**
     * Kept as an overridable hook; here it only starts WifiHelper protection.
     */
    protected void startWifiScanning() {
        WifiHelper.getInstance(getContext()).startProtection();
    }

    /**
     * Overridable counterpart of startWifiScanning; here it only stops WifiHelper protection.
     */
    protected void stopWifiScanning() {
        WifiHelper.getInstance(getContext()).stopProtection();
    }
}
