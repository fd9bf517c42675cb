/*
 * Runs the auto-backup preference screen. Checking the box requests backup permissions if needed;
 * once they are granted, it turns on the per-type backup prefs for each enabled backup feature,
 * sets the last backup time and schedules AutoBackupTask. Unchecking takes no action beyond
 * accepting the change. On each resume, missing permissions uncheck the box and reset the stored
 * time to 0.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;

public class WSAutoSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);

		// Any failure, such as a missing key or a wrong preference type, is swallowed, leaving the
		// checkbox without this listener.
		try {
			addPreferencesFromResource(R.xml.preference_ws_popup);
			CheckBoxPreference autoBackupPref = (CheckBoxPreference) findPreference("pref_auto_backup_enabled_key");
			autoBackupPref.setOnPreferenceChangeListener(this);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return false;
		}

		String preferenceKey = preference.getKey();
		// compareTo == 0 is a plain string equality test; a preference with a null key would throw
		// here.
		if (preferenceKey.compareTo("pref_auto_backup_enabled_key") == 0) {
			boolean enable = (Boolean) newValue;
			// Only enabling triggers work here; disabling is just accepted.
			if (enable) {
				requestBackupPermission(enable);
			}
		}

		// The change is accepted even while a permission request is still pending, so the box
		// shows checked immediately.
		return true;
	}

	private void applyAutoBackup(boolean enable) {
		final Context context = getActivity().getApplicationContext();
		DataStorage dataStorage = DataStorage.getInstance(context);
		if (enable) {
			// On tier 4 or above, the stored time is backdated 48 hours: 2*24*60*60*1000 =
			// 172,800,000 ms, which still fits in an int.
			if (CommonPhoneUtils.getDeviceTier(context) >= 4) {
				// Backdate by 48 hours
				dataStorage.setLastAutoBackupTime(System.currentTimeMillis() - (2 * 24 * 60
                        * 60 * 1000));
			} else {
				dataStorage.setLastAutoBackupTime(System.currentTimeMillis());
			}
			AutoBackupTask.schedule(context);
		} else {
			// 0 is the stored time used for the disabled state.
			dataStorage.setLastAutoBackupTime(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// On each resume, lost permissions force the box off and clear the stored backup time.
		if (!BackupManager.hasRequiredPermissions(getActivity())) {
			((CheckBoxPreference) getPreferenceManager().findPreference(
					"pref_auto_backup_enabled_key")).setChecked(false);
			applyAutoBackup(false);
		}
	}

	private void requestBackupPermission(final boolean enable) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		String[] permissions = BackupManager.getRequiredPermissions(activity.getApplicationContext());
		if (!PermissionUtils.hasPermissions(activity, permissions)) {
			// If the activity is not a BaseActivity, no permission request is made and nothing is
			// enabled.
			if (activity instanceof BaseActivity) {
				PermissionUtils.reportPermissions(activity,
						"Backup",
						PermissionUtils.getDeniedPermissions(activity, permissions),
						null);
				((BaseActivity) activity).requestPermissions(permissions, new BaseActivity.PermissionResultListener() {
					@Override
					public void onRequestPermissionsResult(String[] permissions, boolean[] isGranted, String[] deniedPermissions, boolean[] systemDenied) {
						PermissionUtils.reportPermissions(activity.getApplicationContext(), "Backup", deniedPermissions, systemDenied);
						if (PermissionUtils.allGranted(isGranted)) {
							// Once every permission is granted, enabling the prefs and scheduling
							// run in the background rather than in the result callback.
							TaskRunner.runInBackground(new Runnable() {
								@Override
								public void run() {
									// Scheduling only happens when at least one backup type is
									// enabled.
									if (enableBackupFeatures()) {
										applyAutoBackup(enable);
									}
								}
							});
						} else {
							Logger.warn("WSAutoSettingsFragment", "no permission.");
							MessageToast.makeText(getActivity(), R.string.ws_no_permissions_tips, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		} else if (enableBackupFeatures()) {
			applyAutoBackup(enable);
		}
	}

	private boolean enableBackupFeatures() {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return false;
		}

		boolean callLogEnable = WSFeatureConfig.EBackup_CallLogs
				.isEnabled(activity);
		boolean smsEnable = WSFeatureConfig.EBackup_Sms
				.isEnabled(activity);
		boolean contactsEnable = WSFeatureConfig.EBackup_Contacts
				.isEnabled(activity);
		// With none of the three backup features enabled, no prefs are written and false stops
		// scheduling.
		if (callLogEnable || smsEnable || contactsEnable) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			if (callLogEnable) {
				editor.putBoolean("pref_auto_backup_call_logs_key", true);
			}
			if (smsEnable) {
				editor.putBoolean("ws_pref_auto_backup_sms_key", true);
			}
			if (contactsEnable) {
				editor.putBoolean("ws_pref_auto_backup_contacts_key", true);
			}
			// Only true values are written; keys for disabled types keep their earlier values.
			// commit writes synchronously.
			editor.commit();

			return true;
		}

		return false;
	}
}
