/*
 * Runs the main-screen tile for backup, restore and wipe. It shows how long ago the newest backup
 * ran and whether auto backup is on, and sets a matching risk status. onStart attaches three
 * listeners: the backup-state LiveData, default shared preferences and the "provider.user" config
 * file. onStop detaches them. Each listener funnels into refreshRunnable, which rebuilds the
 * summary through refreshSummary on the UI thread. Clicks either open the feature or route
 * unregistered users to activation, and each click is reported as an analytics event. Dialog id 1
 * offers to start the first backup.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.taskScheduler.InitBackupTask;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.DateFormat;

/**
 * Also acts as a shared-preference listener, registered only between onStart and onStop.
 */
public class ManageDataMainEntryFragment extends StatusFeatureFragment 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Bundle key under which anyDialogDisplayed is saved in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private final String anyDialogDisplayKey = "mfe:MD:ManageDataMainEntryFragment:isAnyDialogDisplay";
    /**
     * Survives recreation through the saved-state bundle and is cleared by either button of dialog
     * 1.
     */
    private boolean anyDialogDisplayed = false;
    /**
     * Read once the fragment has an activity, then used as the first span of the summary in the
     * multi-day branch of refreshSummary.
     */
    private String lastBackupLabel;

    private void onFeatureEnabled() {  	
    }

    @Override
    protected void onInitializeAttributes(Context context) {
	super.onInitializeAttributes(context);

	// Fills the base class's tile attributes: feature key, icon, title text and the fragment class
	// name, given as a string.
	mAttrFeature = context.getString(R.string.feature_md_mainpage);
	mAttrIcon = R.drawable.bg_screen_grain;	
	mAttrTitle = context.getText(R.string.ws_backup_restore_wipe_title);
	mAttrFragmentClass = "com.ixsarix.fragments.ManageDataMenuFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	this.lastBackupLabel = getString(R.string.ws_last_backup);
	if(isFeatureEnable()) {
	    onFeatureEnabled();
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// The bundle is null-checked before writing; a null bundle just skips saving the flag.
	if(null != outState) {
	    outState.putBoolean(anyDialogDisplayKey, this.anyDialogDisplayed);
	}
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
	super.onViewStateRestored(savedInstanceState);
	if(null != savedInstanceState) {
	    this.anyDialogDisplayed = savedInstanceState.getBoolean(anyDialogDisplayKey);
	}
    }

    @Override
    public void onStart() {
	super.onStart();
	// Observed with this fragment as lifecycle owner; the matching removeObserver in onStop must
	// use the same backupObserver instance.
	BackupManager.getInstance(getActivity().getApplicationContext(), null)
		.getStateLiveData().observe(this, backupObserver);
	final SharedPreferences sharedPreferences = PreferenceManager
		.getDefaultSharedPreferences(getActivity());
	sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	// Refreshes at once so changes made while the fragment was stopped show up without waiting for
	// a listener to fire.
	refreshSummary();
	// The storage is cast to ConfigFile and may be null, in which case no user_registered updates
	// arrive; onStop repeats the same null check before removing.
	ConfigFile configFile = (ConfigFile)new ConfigStorage(getActivity()).getStorage("provider.user");
	if (configFile != null)
	    configFile.addListener(storageListener);
    }

    @Override
    public void onStop() {
	super.onStop();
	BackupManager.getInstance(getActivity().getApplicationContext(), null)
		.getStateLiveData().removeObserver(backupObserver);
	final SharedPreferences sharedPreferences = PreferenceManager
		.getDefaultSharedPreferences(getActivity());
	sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	ConfigFile configFile = (ConfigFile)new ConfigStorage(getActivity()).getStorage("provider.user");
	if (configFile != null)
	    configFile.removeListener(storageListener);
    }
    
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
		final String key) {
	// A detached fragment ignores the change, because refreshSummary needs an activity.
	final Activity activity = getActivity();
	if (activity == null)
	    return;
	// Only the auto-backup key matters here, since it drives the second summary line and
	// callLogsStatus.
	if ("pref_auto_backup_enabled_key".equals(key)) {
	    activity.runOnUiThread(refreshRunnable);
	}
    }

    @Override
    public void onClick(final View view) {
	// Unregistered users get extras with trigger_id 2 and the action to resume after activation,
	// stored in mAttrExtras before the activation intent starts; the click is reported on both
	// paths.
	if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
	    super.onClick(view);
	} else {
	    final Bundle bundle = new Bundle();
	    bundle.putInt("trigger_id", 2);
	    bundle.putString("action_after_activation", "mcafee.intent.action.main.backup");
	    mAttrExtras = bundle;
	    startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
	}
	reportMenuClick();
    }
    
    /**
     * Sends nothing if the fragment is detached or the report session is disabled.
     */
    private void reportMenuClick() {
        Context context = null;
        final Activity activity = getActivity();
        if (activity != null) {
            context = activity.getApplicationContext();
        }
        if (context != null) {
            final ReportSession reportSession = new ReportSessionImpl(context);
            if (reportSession.isEnabled()) {
                final Report report = ReportFactory.createReport("event");
                report.putField("event", "application_menu_backup");
                report.putField("category", "Application");
                report.putField("action", "Menu - Backup");
                report.putField("feature", "General");
                report.putField("screen", "Application - Main Screen");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                // Maps the current status to Event.Label.1: Safe is Green, Risk is Red, Reminding
                // is Orange. Any other status, such as Info, sends the event without a label.
                final RiskLevel status = this.getStatus();
                if (status == RiskLevel.Safe) {
                    report.putField("Event.Label.1", "Green");
                } else if (status == RiskLevel.Risk) {
                    report.putField("Event.Label.1", "Red");
                } else if (status == RiskLevel.Reminding) {
                    report.putField("Event.Label.1", "Orange");
                }
                reportSession.send(report);
            }
        }
    }

    /**
     * Selection changes the second summary line (blank when selected), so the summary is rebuilt.
     */
    @Override
    public void setSelected(boolean selected) {
	super.setSelected(selected);
	refreshSummary();
    }

    /**
     * Picks the newest of the SMS, call-log and contacts backup times and works out days and hours
     * since then. It builds an HTML summary with colored spans, optionally adds an auto-backup
     * line, and sets the tile status. It returns early when detached.
     */
    protected void refreshSummary() {
	RiskLevel smsStatus = RiskLevel.Safe;
	RiskLevel callLogsStatus = RiskLevel.Safe;
	final Activity activity = getActivity();
	if (activity == null) {
	    return;
	}
	setTitle(Html.fromHtml(activity.getString(R.string.ws_menu_manage_data_with_wipe)));
	if (isFeatureEnable()) {
	    if (WSFeatureConfig.EMainMenu_BackupData.isEnabled(activity)) {
		long lastBackupTimeSMS = DataStorage.getInstance(activity).getLastSmsBackupTime();
		long lastCallLogBackupTime = DataStorage.getInstance(activity).getLastCallLogBackupTime();
		long lastContactsBackupTime = DataStorage.getInstance(activity).getLastContactsBackupTime();
		String backupDate = "";
		String timeAgo = "";
		String summaryTxt = "";
		double hourDiff = 0;
		int daysDiff = -1;
		// Ties go to SMS first, then call log. Example: SMS 0, call log 500, contacts 700 takes
		// the contacts branch. If all three are 0 or less, no branch runs and daysDiff stays -1.
		if (lastBackupTimeSMS > 0 && lastBackupTimeSMS >= lastCallLogBackupTime && lastBackupTimeSMS >= lastContactsBackupTime) {
		    backupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(
			    Long.valueOf(lastBackupTimeSMS));
		    daysDiff = DateFormatUtils.getDaysSince(lastBackupTimeSMS);
		    hourDiff = DateFormatUtils.getHoursSince((long)lastBackupTimeSMS);
		    if (Logger.isLoggable("ManageDataMainEntryFragment", Log.DEBUG)) {
			Logger.debug("ManageDataMainEntryFragment", "SMS - Last back up Date = " + backupDate);
		    }
		} else if (lastCallLogBackupTime > 0 && lastCallLogBackupTime >= lastBackupTimeSMS && lastCallLogBackupTime >= lastContactsBackupTime) {
		    backupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(
			    Long.valueOf(lastCallLogBackupTime));
		    daysDiff = DateFormatUtils.getDaysSince(lastCallLogBackupTime);
		    hourDiff = DateFormatUtils.getHoursSince((long)lastCallLogBackupTime);
		    if (Logger.isLoggable("ManageDataMainEntryFragment", Log.DEBUG)) {
			Logger.debug("ManageDataMainEntryFragment", "CALL_LOGS - Last back up Date = " + backupDate);
		    }
		} else if (lastContactsBackupTime > 0 && lastContactsBackupTime >= lastBackupTimeSMS && lastContactsBackupTime >= lastCallLogBackupTime) {
		    backupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(
			    Long.valueOf(lastContactsBackupTime));
		    daysDiff = DateFormatUtils.getDaysSince(lastContactsBackupTime);
		    hourDiff = DateFormatUtils.getHoursSince((long)lastContactsBackupTime);
		    if (Logger.isLoggable("ManageDataMainEntryFragment", Log.DEBUG)) {
			Logger.debug("ManageDataMainEntryFragment", "CONTACTS - Last back up Date = " + backupDate);
		    }
		}

		final int backupStatus = DataStorage.getInstance(activity).getBackupStatus();
		// Status 0 or 1 shows the "never" text in the reminder color; status 2 shows the
		// in-progress text with Info. Any other status leaves summaryTxt empty.
		if (daysDiff < 0) {// No backup has been recorded
		    if (backupStatus == 0 || backupStatus == 1) {// NEVER started backup							
			timeAgo = getString(R.string.ws_last_backup_never);
			// getColor returns an ARGB int; masking with 0xffffff drops alpha so %06X gives six
			// hex digits. For example, 0xFF33AA00 becomes "33AA00".
			summaryTxt = String.format("<font color=\"#%06X\">%s</font>",
				Integer.valueOf(activity.getResources().getColor(R.color.text_reminder) & 0xffffff),
				timeAgo);
			Logger.debug("ManageDataMainEntryFragment", "refreshFragment  Backup never initialized");
			smsStatus = RiskLevel.Reminding;
		    } else if (backupStatus == 2) {// Initial Backup is in progress
			summaryTxt = String.format("<font>%s</font>",
				getString(R.string.ws_initial_backup_in_progress));
			Logger.debug("ManageDataMainEntryFragment", "refreshFragment  inital Backup in progress");
			smsStatus = RiskLevel.Info;
		    }
		} else if (daysDiff == 0) {
		    smsStatus = RiskLevel.Safe;

		    // Same-day backup is always Safe. hourDiff between 0 and 1 gives the "less than an
		    // hour" text, 1 or more gives formatted hours plus the date, and 0 or less falls to
		    // the up-to-date text.
		    if (hourDiff > 0) {
			if (hourDiff < 1.0) {
			    if (Logger.isLoggable("ManageDataMainEntryFragment", Log.DEBUG)) {
				Logger.debug("ManageDataMainEntryFragment", "Last back up was before = " + hourDiff + "hours");
			    }
			    timeAgo = getString(R.string.ws_last_backup_lessthan_an_hour_ago_main);
			    summaryTxt = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
				    getString(R.string.ws_last_backup), Integer.valueOf(getResources()
					    .getColor(R.color.text_safe) & 0xffffff), timeAgo);
			} else {
			    if (Logger.isLoggable("ManageDataMainEntryFragment", Log.DEBUG)) {
				Logger.debug("ManageDataMainEntryFragment", "Last back up was before = " + hourDiff + "hours");
			    }
			    summaryTxt = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
				    getString(R.string.ws_last_backup), Integer.valueOf(getResources()
					    .getColor(R.color.text_safe) & 0xffffff), StringFormatter.format(
					    getString(R.string.ws_last_backup_hours_ago_main),
					    new String[]{ DateFormatUtils.formatHours(hourDiff), backupDate }));
			}

		    } else {
			summaryTxt = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
				getString(R.string.ws_last_backup), Integer.valueOf(getResources()
					.getColor(R.color.text_safe) & 0xffffff), getString(R.string.report_state_uptodate));
		    }
		} else {
		    // One day or more starts as the numeric days text in the reminder color. Exactly 1
		    // switches to the one-day text in the safe color with Safe status. 183 or more uses
		    // the six-months text and stays Reminding. Example: daysDiff 5 stays Reminding with
		    // "5" in the days text.
		    timeAgo = StringFormatter.format(getString(R.string.ws_last_backup_days_other_main),
			    new String[] {Integer.toString(daysDiff)});
		    int resourceId = R.color.text_reminder;
		    smsStatus = RiskLevel.Reminding;

		    if (1 == daysDiff) {
			smsStatus = RiskLevel.Safe;
			timeAgo = getString(R.string.ws_last_backup_days_1_main);
			resourceId = R.color.text_safe;
		    }

		    if (183 <= daysDiff) {
			smsStatus = RiskLevel.Reminding;
			timeAgo = getString(R.string.ws_last_backup_over_six_months_main);
		    }

		    summaryTxt = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", lastBackupLabel,
			    Integer.valueOf(getResources().getColor(resourceId) & 0xffffff), timeAgo);
		}

		// A running backup replaces the text built so far but leaves smsStatus untouched.
		if (BaseBackup.isBackupRunning()) {
		    summaryTxt = String.format("<font>%s</font>",
			    getString(R.string.ws_initial_backup_in_progress));
		    Logger.debug("ManageDataMainEntryFragment", "refreshFragment  Backup in progress");
		}

		/* The auto backup state is not shown for the free unlimited product. */
		if (!ConfigManager.getInstance(getActivity().getApplicationContext()).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
		    final boolean isAutoBackupEnabled = DataStorage.getInstance(activity)
			    .isAutoBackupEnabled();
		    String stateDesc;
		    int resourceId = R.color.text_safe;
		    if (isAutoBackupEnabled) {
			stateDesc = activity.getString(R.string.state_on);
		    } else {
			callLogsStatus = RiskLevel.Reminding;
			resourceId = R.color.text_reminder;
			stateDesc = activity.getString(R.string.state_off);
		    }
		    String summaryTxtAutoBackup = String
			    .format("<font>%s</font><font color=\"#%06X\">%s</font>",
				    getString(R.string.ws_last_auto_backup),
				    activity.getResources().getColor(resourceId) & 0xffffff, stateDesc);

		    // When selected, a non-breaking-space line stands in for the auto-backup line.
		    if(isSelected()) {
			summaryTxt = summaryTxt + "<br><font>&nbsp;</font>";
		    } else {
			summaryTxt = summaryTxt + "<br>" + summaryTxtAutoBackup; 
		    }
		}

		setSummary(Html.fromHtml(summaryTxt));

		// Reminding wins if backupStatus is 0 or 2, or either partial status is Reminding, so the
		// Info set for status 2 still ends as Reminding. Example: backed up yesterday, auto backup
		// on, status 3 gives Safe.
		if (backupStatus == 0 || backupStatus == 2
			|| (smsStatus.equals(RiskLevel.Reminding) || callLogsStatus
				.equals(RiskLevel.Reminding))) {
		    setStatus(RiskLevel.Reminding);
		} else {
		    setStatus(RiskLevel.Safe);
		}

	    } else {
		// Feature enabled but the backup menu entry disabled: the summary is cleared and the
		// status is not changed.
		setSummary(null);
	    }
	} else {
	    // Feature disabled: unregistered users see the activate prompt with Reminding. Registered
	    // users go to the base onEnabledChanged, not this class's override, because the override
	    // calls refreshSummary again and would loop.
	    if (!PreferenceReader.getBoolean(activity, "user_registered")) {
		setSummary(Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
			Integer.valueOf(activity.getResources().getColor(R.color.activate_now_text_color) & 0xffffff),
			activity.getString(R.string.activate_now))));
		setStatus(RiskLevel.Reminding);
	    } else {
		super.onEnabledChanged(false);
	    }
	}
    }

    /**
     * Builds only id 1 itself, a non-cancelable initial-backup dialog; other ids go to the base
     * class, and a detached fragment gets null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
	final FragmentActivity activity = getActivity();
	if (null == activity) {
	    return null;
	}
	Dialog dialog = null;
	switch (id) {
	case 1: {
	    Logger.debug("ManageDataMainEntryFragment", "Initial backup dialog show");
	    AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
		    activity);
	    builder.setIcon(0);
	    builder.setTitle(R.string.ws_initial_backup_title);
	    View layoutView = LayoutInflater.from(activity).inflate(
		    R.layout.ws_initial_backup_dialog, null);
	    builder.setView(layoutView);
	    builder.setCancelable(false);
	    builder.setPositiveButton(R.string.ws_initial_backup_btn_backup_now, 0,
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    removeDialog(id);
			    anyDialogDisplayed = false;

			    // Hands the backup to InitBackupTask; the summary then updates through
			    // backupObserver and refreshRunnable.
			    startInitialBackup();
			}
		    });
	    builder.setNegativeButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    removeDialog(id);
		    anyDialogDisplayed = false;
		    // Closing stores backup status 1, so the refresh takes the "never" branch with
		    // Reminding instead of showing the offer state 0.
		    DataStorage.getInstance(getActivity()).setBackupStatus(1);
		    refreshSummary();
		}
	    });

	    dialog = builder.create();
	    break;
	}
	default:
	    dialog = super.onCreateDialog(id);
	}

	return dialog;
    }

    private void startInitialBackup() {
	Logger.debug("ManageDataMainEntryFragment", "Initial backup started");
	InitBackupTask.start(getActivity());
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
	// The base handles the enabled change first, then the summary is rebuilt for the new state.
	super.onEnabledChanged(enabled);
	if(enabled){
	    onFeatureEnabled();
	}
	refreshSummary();
    }

    /**
     * The Boolean value is ignored; any backup-state change just triggers a full summary rebuild.
     */
    private final Observer<Boolean> backupObserver = new Observer<Boolean>() {
	@Override
	public void onChanged(Boolean aBoolean) {
	    onBackupStatusChanged(aBoolean);
	}

	public void onBackupStatusChanged(Boolean aBoolean) {
	    // The fragment may have detached between the LiveData change and delivery, so a null
	    // activity skips the refresh.
	    final Activity activity = getActivity();
	    if (activity == null)
		return;
	    activity.runOnUiThread(refreshRunnable);
	}
    };

    /**
     * Watches the user config file and reacts only to user_registered, which decides between the
     * activation prompt and the normal summary.
     */
    private ConfigFile.Listener storageListener = new ConfigFile.Listener() {
	@Override
	public void onStorageChanged(ConfigFile configFile, String key) {
	    if (Logger.isLoggable("ManageDataMainEntryFragment", Log.DEBUG)) {
		Logger.debug("ManageDataMainEntryFragment", "the key is " + key);
	    }
	    if (TextUtils.equals(key, "user_registered")) {
		final Activity activity = getActivity();
		if (null != activity) {
		    // Posted through runOnUiThread because refreshSummary sets the tile's title, summary
		    // and status.
		    activity.runOnUiThread(refreshRunnable);
		}
	    }
	}
    };

    private final Handler handler = BackgroundExecutor.getHandler();
    
    /**
     * One instance is shared by all three listeners, so each change path ends in the same
     * refreshSummary call.
     */
    private final Runnable refreshRunnable =  new Runnable() {
	@Override
	public void run() {
	    refreshSummary();	    
	}
    };
}
