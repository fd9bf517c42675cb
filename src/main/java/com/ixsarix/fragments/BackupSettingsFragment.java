/*
 * Builds the auto-backup settings screen and keeps these entries consistent with each other: the
 * main switch, the checkboxes for call logs, SMS and contacts, the Wi-Fi toggle and the
 * notification category. initPreferences runs once the preference tree exists. It hides or
 * disables items by telephony hardware and feature flags, records which items are usable in three
 * flags, and forces the main switch off when no usable item is selected. onPreferenceChange
 * enforces those rules on each user change, and the inner BackupReminderListener swaps the
 * reminder and notification entries and mirrors the "on_backup_reminder" config value. Turning the
 * switch on requests the backup permissions and schedules the task, while turning it off goes
 * through a confirmation dialog.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.fw.ws.WSSettings;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DialogUtils;

public class BackupSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

	private static final String TAG = "BackupSettingsFragment";

	/**
	 * Application context captured in onAttach; it stays null until then, and hasSmsMessages,
	 * onCreate, onDestroy and hasBackupPermission all read it.
	 */
	private Context appContext;
	/**
	 * The category and its two swappable entries are cached lazily by initReminderState, so
	 * updateNotificationPreference and the listener's switch branch rely on that method having run
	 * first.
	 */
	private PreferenceCategory notificationCategory;
	private Preference reminderPref;
	private Preference notificationPref;
	/**
	 * A single instance is kept so that the object added to the config file in onCreate is the
	 * same one removed in onDestroy.
	 */
	private BackupReminderListener reminderListener = new BackupReminderListener();

	/**
	 * Handles the main switch and the reminder toggle, and also listens for config changes so the
	 * reminder checkbox follows the stored "on_backup_reminder" value.
	 */
	private class BackupReminderListener implements Preference.OnPreferenceChangeListener, ConfigFile.Listener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// When the switch turns on, the reminder entry is replaced by the notification entry,
			// and when it turns off the reverse happens; the findPreference checks keep an entry
			// from being added twice.
			if(preference.getKey().compareTo("pref_auto_backup_enabled_key") == 0) {
				Boolean newVal = (Boolean)newValue;
				if(newVal.booleanValue()) {
					// The permission request may finish later through a callback, but the entry
					// swap below runs immediately either way.
					requestBackupPermissions(newVal.booleanValue());
					notificationCategory.removePreference(reminderPref);
					if(notificationCategory.findPreference("pref_auto_backup_notification_key") == null) {
						notificationCategory.addPreference(notificationPref);
					}
				} else {
					notificationCategory.removePreference(notificationPref);
					if(notificationCategory.findPreference("pref_auto_backup_reminder_key") == null ) {
						notificationCategory.addPreference(reminderPref);
					}
				}
				// Returning true lets the new value be persisted.
				return true;
			} else if(preference.getKey().compareTo("pref_auto_backup_reminder_key") == 0) {
				if(Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "set the value of " + newValue);
				}
				WSSettings.setBoolean(getActivity(), "on_backup_reminder", ((Boolean)newValue).booleanValue());
				return true;
			}
			return false;
		}

		@Override
		public void onStorageChanged(final ConfigFile cf, String name) {
			// Only the reminder key is handled, and the checkbox update is handed to
			// TaskRunner.post instead of being applied inline; a missing value reads as true.
			if("on_backup_reminder".equals(name)) {
				TaskRunner.post(new Runnable() {

					public void run() {
						((OnOffPreference)reminderPref).setChecked(cf.getBoolean("on_backup_reminder", true));
					}
				});
			}
		}

		/**
		 * Requires the preference tree to be loaded; each cached field is looked up only when
		 * null, so the reminder listener is attached once even if this runs again.
		 */
		private void initReminderState() {
			if(notificationCategory == null) {
				notificationCategory = (PreferenceCategory)findPreference("pref_backup_notification_key");
			}

			if(reminderPref == null) {
				reminderPref = notificationCategory.findPreference("pref_auto_backup_reminder_key");
				reminderPref.setOnPreferenceChangeListener(this);
			}

			if(notificationPref == null) {
				notificationPref = notificationCategory.findPreference("pref_auto_backup_notification_key");
			}

			// Replays the stored main-switch value (false when unset) through onPreferenceChange
			// so the right entry shows on open; a stored true also triggers a permission request.
			Preference basicPref = findPreference("pref_auto_backup_enabled_key");
			reminderListener.onPreferenceChange(basicPref, basicPref.getSharedPreferences().getBoolean(basicPref.getKey(), false));

			ConfigStorage cs = new ConfigStorage(appContext);
			ConfigFile cf =  (ConfigFile)cs.getStorage("ws.cfg");

			// Pulls the current config value into the reminder checkbox right away instead of
			// waiting for a change event.
			reminderListener.onStorageChanged(cf, "on_backup_reminder");
		}
	};

	/**
	 * Each of these flags is true only when its item is present and its feature is enabled;
	 * initPreferences sets them, and the counting in onPreferenceChange skips any item whose flag
	 * is false.
	 */
	private boolean callLogsEnabled = false;

	private boolean smsEnabled = false;

	private boolean contactsEnabled = false;

	private static final int DIALOG_BACKUP_FINISH = 1;
	private static final int DIALOG_AUTO_BACKUP_OFF = 2;

	@Override
	protected void onInitializeAttributes(Context context) {
		mAttrName = "backup";
		mAttrPreferences = R.xml.preference_backup;
		mAttrTitle = context.getText(R.string.ws_pref_backup_settings);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState) {
		// The base class must load the XML preferences first, because initPreferences looks them
		// up by key.
		super.onCreatePreferences(savedInstanceState);

		initPreferences();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Context context = getActivity();

		// Shown by onBackupEnabled after the backup time is set back; the close button has an
		// empty handler.
		if (DIALOG_BACKUP_FINISH == id) {
			AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context)
					.setMessage(getString(R.string.ws_popup_finish_msg))
					.setTitle(com.zenrivio.resources.ResourceStrings.getString(context, "product_name"))
					.setNeutralButton(R.string.btn_close,
							1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			AlertDialogCompat dialog = builder.build();
			dialog.setOnKeyListener(DialogUtils.keyListener);
			return dialog;
		} else if (DIALOG_AUTO_BACKUP_OFF == id) {
			// Confirmation dialog for turning auto backup off: the positive button leaves the
			// switch on, and the negative button carries out the switch-off.
			AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context)
					.setIcon(0)
					.setTitle(getString(R.string.ws_popup_auto_backup_off))
					.setPositiveButton(R.string.btn_let_on,
							0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}
					)
					.setNegativeButton(R.string.btn_turn_off,
							1, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									// The switch is unchecked here because onPreferenceChange
									// refuses the off value; the listener is then called
									// explicitly to swap the notification entries, and the last
									// backup time is reset.
									CheckBoxPreference sw = (CheckBoxPreference)getPreferenceManager().findPreference("pref_auto_backup_enabled_key");
									sw.setChecked(false);
									reminderListener.onPreferenceChange(sw, Boolean.FALSE);
									clearLastBackupTime();
								}
							});
			AlertDialogCompat dialog = builder.build();
			dialog.setOnKeyListener(DialogUtils.keyListener);
			return dialog;
		}

		return super.onCreateDialog(id);
	}
	/**
	 * Returns true only when a query of the SMS provider yields at least one row; a null cursor or
	 * any exception gives false, and the cursor is closed in finally.
	 */
	private boolean hasSmsMessages() {
		Cursor cur = null;
		try {
			ContentResolver contentResolver =
				appContext.getContentResolver();
			Uri uri = Uri.parse("content://sms/");
			cur = contentResolver.query(uri, null, null, null, null);
			if (cur == null) {
				return false;
			}
			if (cur.moveToFirst()) {
				Logger.debug(TAG,"has SMS Message");
				return true;
			}
		} catch(Exception e) {
			Logger.debug(TAG,"error happened when detecting the SMS message");
			return false;
		}finally {
			if (cur != null) {
				cur.close();
			}
		}
		return false;
	}

	/**
	 * Looks the entry up again instead of using the cached field, so it works before
	 * initReminderState has run.
	 */
	private void setReminderSummary(int resID) {
		Preference reminderPref = findPreference("pref_auto_backup_reminder_key");
		reminderPref.setSummary(resID);
	}

	private void initPreferences() {

		Context appContext = getActivity().getApplicationContext();

		// Becomes true once any usable item is selected; unset keys count as selected. For
		// example, with call logs stored false and SMS unset, the SMS read gives true and the
		// contacts read is skipped.
		boolean bEnabled = false;

		boolean bTelephonyEnabled = CommonPhoneUtils.hasTelephonyHardware(appContext);

		PreferenceCategory category = (PreferenceCategory) findPreference("pref_auto_backup_settings_key");

		Preference callLogsPref = findPreference("pref_auto_backup_call_logs_key");

		// Without telephony hardware, the call logs and SMS entries are removed and their flags
		// stay false, so only contacts can keep the switch on.
		if (!bTelephonyEnabled) {
			category.removePreference(callLogsPref);
		} else {
			if(!WSFeatureConfig.EBackup_CallLogs.isEnabled(appContext)) {
				callLogsPref.setEnabled(false);
			} else {

				callLogsEnabled = true;

				SharedPreferences prefs = callLogsPref.getSharedPreferences();
				bEnabled = prefs.getBoolean(callLogsPref.getKey(), true);

				callLogsPref.setOnPreferenceChangeListener(this);
			}
		}

		Preference smsPref = findPreference("pref_auto_backup_sms_key");
		if (!bTelephonyEnabled) {
			category.removePreference(smsPref);
		} else {
			boolean hasSmsMessages = hasSmsMessages();
			if(hasSmsMessages) {
				setReminderSummary(R.string.ws_pref_auto_backup_reminder_summary);
			} else {
				setReminderSummary(R.string.ws_pref_auto_backup_reminder_summary_nosms);
			}
			if(!WSFeatureConfig.EBackup_Sms.isEnabled(appContext)) {
				smsPref.setEnabled(false);
			} else {

				smsEnabled = true;

				// A stored value is read only while bEnabled is still false, because one selected
				// item is enough.
				if(!bEnabled) {
					SharedPreferences prefs = smsPref.getSharedPreferences();
					bEnabled = prefs.getBoolean(smsPref.getKey(), true);
				}

				smsPref.setOnPreferenceChangeListener(this);
			}
		}

		Preference contactsPref = findPreference("pref_auto_backup_contacts_key");
		if(!WSFeatureConfig.EBackup_Contacts.isEnabled(appContext)) {
			contactsPref.setEnabled(false);
		} else {


			contactsEnabled = true;

			if(!bEnabled) {
				SharedPreferences prefs = contactsPref.getSharedPreferences();
				bEnabled = prefs.getBoolean(contactsPref.getKey(), true);
			}
			contactsPref.setOnPreferenceChangeListener(this);
		}

		Preference pref = findPreference("pref_auto_backup_enabled_key");
		// When no usable item is selected, or none is usable at all, the switch is forced off and
		// the last backup time is cleared; setChecked persists false before initReminderState
		// replays it.
		if(!bEnabled) {
			CheckBoxPreference mainSwitch = (CheckBoxPreference)pref;
			mainSwitch.setChecked(false);
			clearLastBackupTime();
		}
		pref.setOnPreferenceChangeListener(this);

		Preference reminderPref = findPreference("pref_auto_backup_reminder_key");
		// The summary is set again here so that devices without telephony, which skip the SMS
		// block above, still get one.
		boolean hasSmsMessages = hasSmsMessages();
		if(hasSmsMessages) {
			reminderPref.setSummary(R.string.ws_pref_auto_backup_reminder_summary);
		} else {
			reminderPref.setSummary(R.string.ws_pref_auto_backup_reminder_summary_nosms);
		}
		reminderListener.initReminderState();

		pref = findPreference("pref_wifi_key");
		CheckBoxPreference toggle = (CheckBoxPreference)pref;
		// The Wi-Fi checkbox shows the value held in DataStorage, not its own stored preference.
		toggle.setChecked(DataStorage.getInstance(appContext).isWifiEnabled());
        toggle.setOnPreferenceChangeListener(this);
        pref.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if(key.compareTo("pref_auto_backup_enabled_key") == 0) {
			Boolean newVal = (Boolean) newValue;
			if(newVal) {
				// Enabling is refused when no item is usable; returning false keeps the switch
				// unchecked.
				if(!callLogsEnabled && !smsEnabled && !contactsEnabled) {
					return false;
				}
				//if all one off options are off, turn them on
				int count = 0;
				SharedPreferences prefs = preference.getSharedPreferences();
				if(callLogsEnabled && prefs.getBoolean("pref_auto_backup_call_logs_key", true)) {
					count++;
				}
				if(smsEnabled && prefs.getBoolean("pref_auto_backup_sms_key", true)) {
					count++;
				}
				if(contactsEnabled && prefs.getBoolean("pref_auto_backup_contacts_key", true)) {
					count++;
				}
				if(0 == count) {
					//turn all of them on
					if(callLogsEnabled) {
						CheckBoxPreference cb = (CheckBoxPreference) getPreferenceManager().findPreference("pref_auto_backup_call_logs_key");
						cb.setChecked(true);
					}
					if(smsEnabled) {
						CheckBoxPreference cb = (CheckBoxPreference) getPreferenceManager().findPreference("pref_auto_backup_sms_key");
						cb.setChecked(true);
					}
					if(contactsEnabled) {
						CheckBoxPreference cb = (CheckBoxPreference) getPreferenceManager().findPreference("pref_auto_backup_contacts_key");
						cb.setChecked(true);
					}
				}
			}//END if

			// The off value is never applied here; the dialog's turn-off button decides, and
			// returning false keeps the switch checked meanwhile.
			if(!newVal) {
				showDialog(DIALOG_AUTO_BACKUP_OFF);
				return false;
			} else {
				// The backup time is recorded and the task scheduled first; the listener call then
				// requests permissions and swaps the notification entries.
				onBackupEnabled();
				reminderListener.onPreferenceChange(preference, newValue);
			}
			return true;
		} else if(key.compareTo("pref_auto_backup_call_logs_key") == 0
				|| key.compareTo("pref_auto_backup_sms_key") == 0
				|| key.compareTo("pref_auto_backup_contacts_key") == 0) {
			Boolean newVal = (Boolean)newValue; // shall not null
			// The stored value of the item being unchecked is still true, so it is included in the
			// count. For example, with SMS and contacts selected, unchecking contacts gives count
			// 2 and is allowed; unchecking SMS afterwards gives count 1 and is refused.
			if(!newVal) {
				//at least one item must be chosen
				SharedPreferences prefs = preference.getSharedPreferences();
				int count = 0;
				if(callLogsEnabled && prefs.getBoolean("pref_auto_backup_call_logs_key", true)) {
					count++;
				}
				if(smsEnabled && prefs.getBoolean("pref_auto_backup_sms_key", true)) {
					count++;
				}
				if(contactsEnabled && prefs.getBoolean("pref_auto_backup_contacts_key", true)) {
					count++;
				}
				if(count <= 1) {
					showDialog(DIALOG_AUTO_BACKUP_OFF);
					return false;
				}
			}//END if
			return true;
		} else if(key.compareTo("pref_wifi_key") == 0) {
			DataStorage ds = DataStorage.getInstance(getActivity());
			ds.setWifiEnabled((Boolean)newValue);
		}
		return true;
	} //END onPreferenceChange


	private void onBackupEnabled() {

		Context appContext = getActivity().getApplicationContext();
		//for first backup, set as 48 hours before.

		DataStorage ds = DataStorage.getInstance(appContext);

		// At device tier 4 or higher, the first backup time is set 48 hours back (48 × 3600 × 1000
		// = 172800000 ms) and the finish dialog is shown; otherwise it starts from now.
		if(CommonPhoneUtils.getDeviceTier(appContext) >= 4)
		{
			ds.setLastAutoBackupTime(System.currentTimeMillis() - 172800000L);
			showDialog(DIALOG_BACKUP_FINISH);
		} else {
			ds.setLastAutoBackupTime(System.currentTimeMillis());
		}

		// The task is scheduled in both branches.
		AutoBackupTask.schedule(appContext);
	}

	private void clearLastBackupTime() {
		// Zero is the value every switch-off path in this class writes.
		DataStorage.getInstance(getActivity().getApplicationContext()).setLastAutoBackupTime(0);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(appContext != null) {
			// Monitor configuration changes to keep the reminder switch in sync.
			ConfigStorage cs = new ConfigStorage(appContext);
			ConfigFile cf =  (ConfigFile)cs.getStorage("ws.cfg");
			// Registration happens only when onAttach has already supplied the context; onDestroy
			// removes the listener under the same condition.
			cf.addListener(this.reminderListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(appContext != null) {
			ConfigStorage cs = new ConfigStorage(appContext);
			ConfigFile cf =  (ConfigFile)cs.getStorage("ws.cfg");
			cf.removeListener(this.reminderListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the permissions were revoked while the screen was away, the switch is turned off and
		// the time cleared without showing the confirmation dialog.
		if(!hasBackupPermission()) {
			CheckBoxPreference checkbox = (CheckBoxPreference)getPreferenceManager().findPreference("pref_auto_backup_enabled_key");
			checkbox.setChecked(false);
			clearLastBackupTime();
		}
	}

	/**
	 * When the permissions are held, the entries are swapped at once. Otherwise the denied ones
	 * are reported and the request goes through BaseActivity; if the host is not a BaseActivity,
	 * nothing happens.
	 */
	private void requestBackupPermissions(final boolean newVal) {
		final Activity activity = getActivity();
		if(activity == null) return;
		final Context applicationContext = activity.getApplicationContext();
		String[] permissions = BackupManager.getRequiredPermissions(applicationContext);
		if(!PermissionUtils.hasPermissions(activity, permissions)) {
			if(activity instanceof BaseActivity) {
				String[] permissionList = PermissionUtils.getDeniedPermissions(activity, permissions);
				PermissionUtils.reportPermissions(activity, "Backup", permissionList, null);
				((BaseActivity)activity).requestPermissions(permissions,
						new BaseActivity.PermissionResultListener() {

					@Override
					public void onRequestPermissionsResult(String[] permissions,
							boolean[] results, String[] permissionList2,
							boolean[] results2) {
						PermissionUtils.reportPermissions(activity.getApplicationContext(),
								"Backup", permissionList2, results2);
						// Only the results for the requested permissions decide the outcome; the
						// second list and results are used just for reporting.
						if(PermissionUtils.allGranted(results)) {
							TaskRunner.post(new Runnable() {

								@Override
								public void run() {
									updateNotificationPreference();
								}

							});
						} else {
							// A denial turns the switch back off, clears the backup time and tells
							// the user with a toast.
							CheckBoxPreference checkbox = (CheckBoxPreference)getPreferenceManager().findPreference("pref_auto_backup_enabled_key");
							checkbox.setChecked(false);
							clearLastBackupTime();
							Logger.warn(TAG,"no permission toast");
							MessageToast.makeText(getActivity(),
									R.string.ws_no_permissions_tips,
									1).show();
						}
					}

				});
			}
		} else {
			updateNotificationPreference();
		}
	}

	private void updateNotificationPreference() {
		// Same swap as the listener's enable branch; it needs the fields cached by
		// initReminderState.
		notificationCategory.removePreference(reminderPref);
		if(notificationCategory.findPreference("pref_auto_backup_notification_key") == null) {
			notificationCategory.addPreference(notificationPref);
		}
	}

	private boolean hasBackupPermission() {
		// Reads the appContext field, so this must run after onAttach.
		String[] permissions = BackupManager.getRequiredPermissions(appContext);
		boolean hasAllPermissions = PermissionUtils.hasPermissions(appContext, permissions);
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Has backup permission(All): " + hasAllPermissions);
		}
		return hasAllPermissions;
	}

}
