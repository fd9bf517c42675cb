/*
 * Preference screen for the privacy settings, loaded from preference_ap. It keeps a real-time scan
 * checkbox and a scan-interval list in step with the privacy manager. Turning the scan on writes
 * to the manager at once. Turning it off is refused and replaced by a non-cancelable dialog; its
 * turn-off button writes false through AppPrivacyConfig, unchecks the box, and sends a report
 * event when reporting is enabled. Interval values are 1-based indices kept in
 * ScanIntervalConfig.intervalIndex, while ListPreference indices are 0-based, so each conversion
 * subtracts 1.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.AppPrivacy.config.ScanIntervalConfig;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.preference.PreferenceCategory;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.MessageUtils;

public class APSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        PopBackStackListener {
    private static final int DIALOG_AA_AUTO_OFF = 1;

    /**
     * Fills the inherited attribute fields with the screen's name, preference XML resource and
     * title.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        mAttrName = "ap";
        mAttrPreferences = R.xml.preference_ap;
        mAttrTitle = context.getText(R.string.privacy_string);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.ap_privacy_title));
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        initializePreferences();
    }

    /**
     * Reads the current manager state into the preferences. Because of the early returns, nothing
     * is set, not even the category layouts, when the fragment is detached or the manager is null.
     */
    private void initializePreferences() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(activity);
        if (privacyManager == null) {
            return;
        }

        boolean isEnabled = privacyManager.isRealtimeScanEnabled();
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("ap_pref_key_realtimescan");
        if (pref != null) {
            pref.setChecked(isEnabled);
            pref.setOnPreferenceChangeListener(this);
        }

        ScanIntervalConfig config = privacyManager.getScanInterval();
        ListPreference listPref = (ListPreference) findPreference("ap_pref_key_oss_interval");
        if (listPref != null) {
            listPref.setOnPreferenceChangeListener(this);
            if (config != null) {
                // An intervalIndex of 3 selects list position 2, the third entry. The summary then
                // shows that entry's label.
                listPref.setValueIndex(config.intervalIndex - 1);
                listPref.setSummary(getString(R.string.ap_settings_oss_interval_summary, listPref.getEntry()));
            }
        }

        PreferenceCategory category = (PreferenceCategory) findPreference("ap_settings_id_category_urldata");
        category.setLayoutResource(R.layout.preference_category_custom_no_info_icon);

        HelpPreferenceCategory gcategory = (HelpPreferenceCategory) findPreference("ap_settings_id_category_general");
        gcategory.setTitle(getString(R.string.ap_settings_general_title));
        gcategory.setLayoutResource(R.layout.preference_category_custom);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        AppPrivacyManager privacyManager = AppPrivacyManager.getInstance(activity);
        if (privacyManager == null) {
            return false;
        }

        if ("ap_pref_key_realtimescan".equals(key)) {
            boolean isEnabled = ((Boolean) newValue).booleanValue();
            if (!isEnabled) {
                // the preference is only unchecked once the user confirms in the dialog
                showDialog(DIALOG_AA_AUTO_OFF);
                // Refusing the change keeps the box checked; only the dialog's turn-off button
                // unchecks it.
                return false;
            } else {
                privacyManager.setRealtimeScanEnabled(true);
            }
        } else if ("ap_pref_key_oss_interval".equals(key)) {
            // List entry values are numeric strings holding the 1-based index; "2" stores
            // intervalIndex 2 and selects list position 1. If the manager has no interval config,
            // only the list display is updated.
            int nIndex = Integer.parseInt((String) newValue);
            ScanIntervalConfig config = privacyManager.getScanInterval();
            if (config != null) {
                config.intervalIndex = nIndex;
                privacyManager.setScanInterval(config);
            }

            ListPreference listPref = (ListPreference) preference;
            // The value is set here so getEntry() already returns the new label for the summary;
            // Android stores the new value only after this listener returns true.
            listPref.setValueIndex(nIndex - 1);
            listPref.setSummary(getString(R.string.ap_settings_oss_interval_summary, listPref.getEntry()));
        }

        return true;
    }

    /**
     * Builds only the turn-off confirmation; other ids, or a detached fragment, go to the base
     * implementation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Activity activity = getActivity();
        if (activity == null) {
            return super.onCreateDialog(id);
        }
        if (DIALOG_AA_AUTO_OFF == id) {
            // The dialog is not cancelable, so the user must choose: the positive button keeps the
            // scan on and the negative button turns it off.
            return new AlertDialogCompat.Builder(activity).setDialogId(DIALOG_AA_AUTO_OFF)
                    .setCancelable(false)
                    .setMessage(
                            MessageUtils.format(activity, getString(R.string.ap_privacy_dialog_title),
                                    getString(R.string.ap_popup_disabled)))
                    .setPositiveButton(R.string.btn_let_on, 0, btnLetOnClickListener)
                    .setNegativeButton(R.string.btn_turn_off, 1, btnTurnOffClickListener).create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Nothing changes, because the checkbox was never unchecked when the dialog opened.
     */
    private DialogInterface.OnClickListener btnLetOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // keeps the scan enabled, nothing to change
        }
    };

    private DialogInterface.OnClickListener btnTurnOffClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The disabled state is written through AppPrivacyConfig rather than through the
            // manager used elsewhere in this fragment.
            AppPrivacyConfig config = AppPrivacyConfig.getInstance(getActivity());
            config.setRealtimeScanEnabled(false);
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference(
                    "ap_pref_key_realtimescan");
            // setChecked does not call the change listener, so unchecking here does not open the
            // dialog again.
            pref.setChecked(false);
            reportSettingAutoPrivacyScanDisabled();
        }
    };

    private void setActionBarTitle(String titlestr) {
        getActivity().setTitle(titlestr);
    }

    /**
     * Puts back the privacy title when this fragment becomes visible again after the back stack is
     * popped.
     */
    @Override
    public void onPopBackStack() {
        getActivity().setTitle(getString(R.string.ap_privacy_title));
    }

    /**
     * Sends the "auto privacy scan disabled" event only while the report session is enabled. It
     * uses the application context and does nothing when detached.
     */
    private void reportSettingAutoPrivacyScanDisabled() {
        if (getActivity() == null) {
            return;
        }
        Context appContext = getActivity().getApplicationContext();
        ReportSession reportSession = new ReportSessionImpl(appContext);

        if (reportSession.isEnabled()) {
            Report report = ReportFactory.createReport("event");

            report.putField("event", "settings_privacy_auto_privacy_scan_disabled");
            report.putField("category", "Settings");
            report.putField("action", "Auto Privacy Scan Disabled");
            report.putField("feature", "General");
            report.putField("screen", "Settings - Privacy");
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(false));
            report.putField("userInitiated", String.valueOf(true));

            reportSession.send(report);
        }
    }
}
