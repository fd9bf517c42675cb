/*
 * Shows a security report entry summarising the most recent backup: how long ago it ran, its date,
 * and which data types were in it. Refreshes come from three sources: onStart, the backup state
 * LiveData observed between onStart and onStop, and a change to the auto-backup preference key.
 * Each goes through refreshSummary, which calls updateSummary. updateSummary gets its data from
 * collectBackupInfo and renders an HTML summary. Both the observer and the preference listener are
 * registered in onStart and removed in onStop, so updates only arrive while the fragment is
 * started.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import androidx.lifecycle.Observer;

import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.StringFormatter;

import java.text.DateFormat;

public class ManageDataReportFragment extends SecurityReportEntryFragment implements
                        SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Holds one snapshot for a single summary render. A lastBackupMillis of 0 means no backup was
     * found, and then the other fields keep their defaults (daysSince -1, empty date, null label).
     */
    class BackupInfo
    {
        long lastBackupMillis = 0L;
        int daysSince = -1;
        String lastBackupDate = "";
        double hoursSince = 0.0;
        String dataTypesLabel = null;
    }

    /**
     * Ignores the Boolean it receives. Any backup state change only schedules a summary refresh on
     * the UI thread, and nothing is scheduled once the fragment has no activity.
     */
    private final Observer<Boolean> backupObserver = new Observer()
    {
        @Override
        public void onChanged(Object b)
        {
            handleChange((Boolean) b);
        }
        public void handleChange(Boolean b)
        {
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(refreshRunnable);
            }
        }


    };

    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run() {
            refreshSummary();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The observer is tied to this fragment as LifecycleOwner and is also removed explicitly
        // in onStop, so the registration pairs with onStart.
        BackupManager.getInstance(getActivity().getApplicationContext(), null).getBackupState().observe(this, backupObserver);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        refreshSummary();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        BackupManager.getInstance(getActivity().getApplicationContext(), null).getBackupState().removeObserver(backupObserver);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only the auto-backup enabled key triggers a refresh. Other preference changes in the default
     * SharedPreferences are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Activity act = getActivity();
        if (act != null) {
            if ("pref_auto_backup_enabled_key".equals(key)) {
                act.runOnUiThread(refreshRunnable);
            }
        }
    }

    /**
     * Picks the newest of the SMS, call log and contacts backup times, which are checked in the
     * order calls, SMS, contacts. It builds a label of the types backed up within an hour of that
     * newest time. Example: calls at T, SMS at T+30min, contacts at T-2h. Calls set the label and
     * T. SMS is newer and 30 minutes away, so it is appended and the newest becomes T+30min.
     * Contacts are 2.5h older, so they are left out.
     */
    private ManageDataReportFragment.BackupInfo collectBackupInfo() {
        ManageDataReportFragment.BackupInfo info =  new ManageDataReportFragment.BackupInfo();

        DataStorage dataStorage = DataStorage.getInstance(getActivity());
        long lastSMSBackupTime = dataStorage.getLastSmsBackupTime();
        long lastCallBackupTime = dataStorage.getLastCallLogBackupTime();
        long lastContactsBackupTime = dataStorage.getLastContactsBackupTime();

        long lastestBackupTimeMillis = 0L;
        String datatypeLabel = null;

        // A zero or negative call log time means no call log backup. The label stays null and the
        // running newest time stays 0.
        if (lastCallBackupTime > 0) {
            datatypeLabel = getString(R.string.ws_call_logs);
            lastestBackupTimeMillis = lastCallBackupTime;
        }

        // Data types backed up within an hour of each other are listed together
        long deltaTime = Math.abs(lastSMSBackupTime - lastestBackupTimeMillis);
        final String smsLabel = getString(R.string.ws_sms_name);
        // A newer type moves the running newest time. It is appended only when it lies within an
        // hour of the previous newest. Otherwise it replaces the label, because older types no
        // longer belong to the latest backup.
        if (lastSMSBackupTime >= lastestBackupTimeMillis) {
            if ((deltaTime <= 60 * 60 * 1000) && datatypeLabel != null ) {
                datatypeLabel = datatypeLabel + getString(R.string.ws_buddies_comma) + smsLabel;
            } else {
                datatypeLabel = smsLabel;
            }
            lastestBackupTimeMillis = lastSMSBackupTime;
        } else {
            // An older type does not move the newest time. It is added only when it lies within
            // one hour of it.
            if (deltaTime <= 60 * 60 * 1000) {
                if (datatypeLabel == null) {
                    datatypeLabel = smsLabel;
                } else {
                    datatypeLabel = datatypeLabel + getString(R.string.ws_buddies_comma) + smsLabel;
                }
            }
        }

        // The hour window for contacts is measured against the newest time after SMS was
        // considered, not against each type separately.
        deltaTime = Math.abs(lastContactsBackupTime - lastestBackupTimeMillis);

        final String contactsLabel = getString(R.string.ws_contacts);

        if (lastContactsBackupTime >= lastestBackupTimeMillis) {
            if (deltaTime <= 60 * 60 * 1000L && datatypeLabel != null ) {
                datatypeLabel = datatypeLabel + getString(R.string.ws_buddies_comma) + contactsLabel;
            } else {
                datatypeLabel = contactsLabel;
            }
            lastestBackupTimeMillis = lastContactsBackupTime;
        } else {
            if (deltaTime <= 60 * 60 * 1000L) {
                if (datatypeLabel == null) {
                    datatypeLabel = contactsLabel;
                } else {
                    datatypeLabel = datatypeLabel + getString(R.string.ws_buddies_comma) + contactsLabel;
                }
            }
        }

        // When every time is 0, the branches above still build a label (the SMS and contacts
        // checks pass with 0 >= 0). That label is discarded here, because nothing is copied into
        // info, and dataTypesLabel stays null.
        if (lastestBackupTimeMillis != 0L) {
            info.lastBackupMillis = lastestBackupTimeMillis;
            info.lastBackupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastestBackupTimeMillis);
            info.daysSince = DateFormatUtils.getDaysSince(lastestBackupTimeMillis);
            info.hoursSince = DateFormatUtils.getHoursSince(lastestBackupTimeMillis);
            info.dataTypesLabel = datatypeLabel;
        }

        return info;
    }

    /**
     * Does nothing while detached or while the entry is not enabled. Otherwise it sets the bold
     * title first, then the summary, then the activate-now reminder.
     */
    private void refreshSummary()
    {
        if (getActivity() == null) {
            return;
        }
        if (isEnabled()) {
            setTitleBold(Html.fromHtml(getResources().getString(R.string.ws_backup_title)));
        } else {
            return;
        }

        updateSummary();
        setActivateNowReminder();
    }

    /**
     * Builds an HTML string with a first line for the backup age. A second line, added only when
     * dataTypesLabel is set, lists the bracketed data types. The string is parsed once for
     * mAttrSummary and once more for setSummary.
     */
    private void updateSummary()
    {
        BackupInfo info = collectBackupInfo();
        String ret = "";
        int color = R.color.text_reminder;
        RiskLevel level = RiskLevel.Reminding;
        if (info.lastBackupMillis == 0L) {
            color = getResources().getColor(R.color.text_reminder);
            // The mask keeps only the RGB bits so %06X prints exactly six hex digits, e.g.
            // 0xFF336699 becomes "#336699".
            ret = String.format("<font color=\"#%06X\">%s  </font>",
                    color & 0x00FFFFFF,
                    getString(R.string.ws_last_backup_never));
        } else {
            String lastBackupInfo= null;
            // 183 days or more uses the over-six-months wording. The reminder color and level stay
            // in place, and the safe ones below are not applied.
            if (info.daysSince >= 183) { // 6 months
                lastBackupInfo = StringFormatter.format(getString(R.string.report_state_over_six_months),
                        new String[]{
                                info.lastBackupDate
                        });
            } else {
                color = R.color.text_safe;
                level = RiskLevel.Safe;
                // A same-day backup is split by hours. Between 0 and 1 hour gives the
                // less-than-an-hour text. One hour or more gives the hour count truncated to an
                // int, so 5.7 shows as 5. Zero or negative hours give the up-to-date text.
                if (info.daysSince == 0) {
                    if (info.hoursSince > 0.0D) {
                        if (info.hoursSince < 1.0D) {
                            lastBackupInfo = StringFormatter.format(getString(R.string.report_state_lessthan_an_hour_ago),
                                    new String[]{
                                            info.lastBackupDate
                                    });
                        } else {
                            lastBackupInfo = StringFormatter.format(getString(R.string.report_state_hours_ago),
                                    new String[]{
                                            Integer.toString((int)info.hoursSince),
                                            info.lastBackupDate
                                    });
                        }
                    } else {
                        lastBackupInfo = getString(R.string.report_state_uptodate);
                    }
                } else if (info.daysSince == 1) {
                    lastBackupInfo = StringFormatter.format(getString(R.string.report_state_days_1),
                            new String[]{
                                    info.lastBackupDate
                            });
                } else {
                    lastBackupInfo = StringFormatter.format(getString(R.string.report_state_days_other),
                            new String[]{
                                    Integer.toString(info.daysSince),
                                    info.lastBackupDate
                            });
                }
            }
            // Whichever age phrase was chosen is wrapped in the common last-backup format string.
            ret = getResources().getString(R.string.ws_last_backup, lastBackupInfo);
        }

        if (info.dataTypesLabel != null) {
            ret = ret + "<br>" + getString(R.string.ws_buddies_left_brachet) +
                    info.dataTypesLabel +
                    getString(R.string.ws_buddies_right_brachet);
        }

        mAttrSummary = Html.fromHtml(ret);
        setSummary(Html.fromHtml(ret));

    }

    /**
     * Unregistered users never see this entry. Only registered users get the base class license
     * handling.
     */
    @Override
    public void onLicenseChanged() {
        if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
            super.onLicenseChanged();
        } else {
            setHidden(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 0);
    }
}
