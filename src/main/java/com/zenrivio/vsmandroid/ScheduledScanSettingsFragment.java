/*
 * Settings screen for the scheduled scan. Preference changes go to a scheduled scan presenter, and
 * config changes to the schedule keys make the presenter refresh on the UI thread. The config
 * listener is registered in onResume and removed in onPause, so refreshes happen only while the
 * screen is shown. A confirmation dialog with id 0 asks before switching the schedule off. Keeping
 * it or cancelling re-enables the schedule; turning it off disables it and, when reporting is
 * enabled, sends an analytics event.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.preference.PreferenceCategory;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;

public class ScheduledScanSettingsFragment extends SettingsBaseFragment implements
		Preference.OnPreferenceChangeListener, ConfigStore.ConfigListener {
	private SettingsPresenter presenter;
	private ConfigStore settings = null;
	
	protected void initPreferences() {
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Delegates to the presenter, which is created only in onCreate.
		return presenter.onPreferenceChange(preference, newValue);
	}

	/**
	 * Left empty so that the base onLowMemory, which calls finishActivity, does not close this
	 * screen's activity.
	 */
	@Override
	public void finishActivity() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		presenter = ScheduledScanPresenter.create(this, this);
		settings = ConfigStore.getInstance(getActivity());
		initPreferences();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes before registering, so the presenter shows current settings even if they
		// changed while the screen was paused.
		refreshPresenter();
		settings.registerListener(this);
		setupCategory();
	}
	
	public void onPause() {
		settings.unregisterListener(this);
		super.onPause();
	}
	
	private void refreshPresenter() {
		Activity activity = getActivity();
		if(null != activity) {
			// runOnUiThread runs the refresh at once when already on the UI thread and posts it
			// otherwise; the activity check skips the refresh once the fragment is detached.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(null != presenter)
						((ScheduledScanPresenter)presenter).refresh();
				}
			});
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
	}

	public void showDisableDialog() {
		showDialog(0);
	}
	
	/**
	 * Only dialog id 0 is built here; each button and the cancel path call removeDialog(0), so the
	 * next showDisableDialog builds the dialog anew.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(this
				.getActivity());
		builder.setMessage(R.string.vsm_query_oss_off_dialog_msg);
		builder.setCancelable(false);
		builder.setType(1);
		builder.setPositiveButton(R.string.btn_let_on,
				0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						((ScheduledScanPresenter)presenter).setScheduleEnabled(true);
						removeDialog(0);

					}
				});
		builder.setNegativeButton(R.string.btn_turn_off, 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						((ScheduledScanPresenter)presenter).setScheduleEnabled(false);
						removeDialog(0);	
						// The report needs a context, so it is skipped if the fragment has already
						// been detached.
						if(getActivity() != null)
						{
							ReportSession mSession = new ReportSessionImpl(getActivity().getApplicationContext());
							if(mSession.isEnabled()) {
								Report report = ReportFactory.createReport("event");
								report.putField("event", "settings_security_scheduled_scan_enabled");
								report.putField("category", "Settings");
								report.putField("action", "Scheduled Scan Disabled");
								report.putField("feature","General");
								report.putField("screen", "Settings - Security Scan");
								report.putField("interactive", String.valueOf(true));
								report.putField("desired", String.valueOf(false));
								mSession.send(report);
							}
						}
					}
				});
		// Back or any other cancellation counts as keeping the schedule, the same as the positive
		// button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				((ScheduledScanPresenter)presenter).setScheduleEnabled(true);
				removeDialog(0);				
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public void onSettingChanged(String name, String value) {
		// Only these five schedule keys trigger a refresh; other settings are ignored.
		if (name.equals("OssSwitch") ||
			name.equals("OssType") ||
			name.equals("OssInterval") ||
			name.equals("OssTriggerDate") ||
			name.equals("OssTriggerTime")) {
			refreshPresenter();
		}
	}	
	
	private void setupCategory() {
		// Runs on each resume; the category must exist in the preference screen, as the cast and
		// the calls below assume it does.
		PreferenceCategory cate = (PreferenceCategory) this
				.findPreference("pref_category_scheduled_scan");
		cate.setTitle(getResources().getString(
				R.string.vsm_str_settings_scheduled_scan_options));
		cate.setLayoutResource(R.layout.preference_category_custom_white_bg_title);
	}
}
