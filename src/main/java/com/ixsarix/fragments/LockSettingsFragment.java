/*
 * Builds a settings screen for device-lock, alarm, location-sharing and capture cam options from a
 * preference XML. Each entry is hidden, enabled, checked and wired from feature config, config
 * manager and stored values. User edits go through onPreferenceChange, which writes to DataStorage
 * and, when most options are turned off, sends event reports if the report session is enabled.
 * Turning off capture cam or no-SIM lock first opens a PIN or activation screen, and
 * onActivityResult sets the stored value from its result. GPS and device-admin prompts are kept
 * current between onStart and onStop by a GPS status listener, an admin-state observer and a
 * static record of the last seen admin state.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PermissionRequester;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * The fragment is its own listener for GPS status, preference changes and preference clicks, so
 * every preference wired below calls back into the key-by-key methods of this class.
 */
public class LockSettingsFragment extends PreferenceFragment implements GpsStatus.Listener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String TAG = "LockSettingsFragment";
	/**
	 * Static, so it outlives this fragment instance: onStop stores the admin state here, and
	 * hasAdminStateChanged compares against it on the next refresh, so a change made while the
	 * screen was away is reported.
	 */
	private static boolean lastDeviceAdminEnabled;
	private LocationManager locationManager;
	/**
	 * Captured in refreshLockPreferences and kept at -1 until then; refreshGpsPreference uses it
	 * to put a re-created GPS prompt back in its slot.
	 */
	private int gpsPreferenceOrder = -1;
	/**
	 * Order of the admin prompt, captured before the prompt may be removed, so
	 * refreshAdminPreference and refreshGpsPreference can re-insert entries at that position.
	 */
	private int adminPreferenceOrder = -1;
	/**
	 * Non-null only when the admin prompt is supported on this device; onStart, onStop and
	 * refreshAdminPreference use it as the switch for any admin-state handling.
	 */
	private Observer<Boolean> adminStateObserved;
	
	@Override
	protected void onInitializeAttributes(Context context) {
		// The base fragment reads these attributes: a name, the preference XML to inflate and the
		// screen title.
		mAttrName = "lock";
		mAttrPreferences = R.xml.preference_lock;
		mAttrTitle = context.getText(R.string.ws_missing_device_title);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads capture cam state on every resume, so a value stored while another activity was
		// in front, such as after the PIN screen, is shown here.
		refreshCaptureCamSettings(); 
		 //Register to detect GPS change on the fly
		if(locationManager != null){
			try{
				// Registering can throw SecurityException when location permission is missing; it
				// is caught and logged so the screen still opens.
				locationManager.addGpsStatusListener(this);
			}
			catch(SecurityException ex){
				Logger.warn(TAG, "", ex);
			}
		}
		// Dismiss the lock message dialog when app monitoring is unavailable
		if (AppMonitorPolicy.getInstance(getActivity()).getMonitorPolicy() == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE) {
			final DialogPreference lockMsgPrf = (DialogPreference) this.findPreference("pref_lock_msg_key");
			if (lockMsgPrf != null && lockMsgPrf.getDialog() != null) {
				lockMsgPrf.getDialog().dismiss();
			}
		}

	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(this.locationManager != null){
			// Pairs with the registrations in onStart and onResume so GPS events stop reaching a
			// stopped fragment.
			this.locationManager.removeGpsStatusListener(this);
		}

		if (adminStateObserved != null) {
			// Detaches the admin observer that onStart attached, so refreshAdminPreference is not
			// called while stopped.
			DeviceAdminManager.getInstance(getActivity()).getAdminState().removeObserver(adminStateObserved);
		}

		// Records the admin state at stop; if the user grants or revokes admin in the system
		// screen, the next refresh sees a difference and reports it.
		if (getActivity() != null)
			lastDeviceAdminEnabled = DeviceAdminManager.getInstance(getActivity())
					.isDeviceAdminEnabled();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(locationManager != null){
			// Refreshes before listening so the GPS prompt matches the current provider state even
			// if it changed while the fragment was stopped.
			refreshGpsPreference();
			try{
				locationManager.addGpsStatusListener(this);
			}
			catch(SecurityException ex){
				Logger.warn(TAG, "", ex);
			}
		}
		if (adminStateObserved != null) {
			// The admin prompt is brought up to date first, then the observer is tied to this
			// fragment's lifecycle so later admin changes redraw it.
			refreshAdminPreference(); 
			DeviceAdminManager.getInstance(getActivity()).getAdminState()
					.observe(this, adminStateObserved);

		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
         // All preferences are shown, hidden and wired once here, after the base class has created
         // them.
         refreshLockPreferences();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects the new value so the preference keeps its old state; true lets
		// it be saved. With no activity, every change is rejected.
		Activity activity = getActivity();
		if(activity == null)
			return false;
		
		Context appContext = activity.getApplicationContext();
		DataStorage dataStorage = DataStorage.getInstance(appContext);
		String key = preference.getKey();
		
		// Only a non-empty message that differs from the stored one is accepted. Example: stored
		// "Call me", new "Call me" returns false; new "" returns false; new "Lost phone" is stored
		// and returns true.
		if(key.compareTo("pref_lock_msg_key")==0){			
			if (Logger.isLoggable("LockSettingsFragment", Log.DEBUG)) {
				Logger.debug("Preferences", (String) newValue);				
			}
			if(newValue != null) {
				String str = (String)newValue;
				if (str.length() >= 1) {
					if (str.equals(dataStorage.getLockMessage())) {
						return false;
					} else {
						dataStorage.setLockMessage((String)newValue);
						return true;
					}
				}
			}
			return false;
		}
		else if(key.compareTo("pref_alarm_key")==0){
			if (Logger.isLoggable("LockSettingsFragment", Log.DEBUG)) {
				Logger.debug("Preferences", "ALARM - " + newValue);				
			}
			// These keys belong to checkbox entries, so the new value is a Boolean.
			Boolean isChecked = (Boolean) newValue;
			dataStorage.setAlarmEnabled(isChecked);
			// A report is sent only when the option is turned off and reporting is enabled;
			// turning it on just stores the value.
			if(!isChecked && getActivity() != null) {
				Report report;
				ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
				if (session.isEnabled()) {
					report = ReportFactory.createReport("event");
					report.putField("event", "settings_find_device_options_changed");
					report.putField("category", "Settings");
					report.putField("action", "Find Device Options Disabled");
					report.putField("label", "Lock Alarm");
					report.putField("feature", "General");
					report.putField("screen", "Settings - Find Device");
					report.putField("interactive", String.valueOf(true));
					report.putField("desired", String.valueOf(false));
					session.send(report);
				}
			}
		}
		else if(key.compareTo("pref_auto_send_location_key")==0){
			if (Logger.isLoggable("LockSettingsFragment", Log.DEBUG)) {
				Logger.debug("Preferences", "LOC - " + newValue);				
			}
			Boolean isChecked = (Boolean) newValue;
			dataStorage.setAutoSendLocation(isChecked);			   
			if(!isChecked && getActivity() != null) {
				Report report;
				Report simReport;
				ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
				// Turning off auto-send location sends two events, a general options-changed one
				// and a SIM-tracking one.
				if (session.isEnabled()) {
					report = ReportFactory.createReport("event");
					report.putField("event", "settings_find_device_options_changed");
					report.putField("category", "Settings");
					report.putField("action", "Find Device Options Disabled");
					report.putField("label", "Track Sim Card");
					report.putField("feature", "General");
					report.putField("screen", "Settings - Find Device");
					report.putField("interactive", String.valueOf(true));
					report.putField("userInitiated", String.valueOf(true));
					report.putField("desired", String.valueOf(false));
					session.send(report);
					simReport = ReportFactory.createReport("event");
					simReport.putField("event", "settings_find_device_track_SIM");
					simReport.putField("feature", "General");
					simReport.putField("screen", "Settings - Find Device");
					simReport.putField("category", "Settings");
					simReport.putField("action", "Track SIM Disabled");
					simReport.putField("interactive", String.valueOf(true));
					simReport.putField("userInitiated", String.valueOf(true));
					simReport.putField("desired", String.valueOf(false));
					session.send(simReport);									
				}
			}//end report
		}
		else if(key.compareTo("pref_auto_send_location_low_battery_key")==0){
			if (Logger.isLoggable("LockSettingsFragment", Log.DEBUG)) {
				Logger.debug("Preferences", "LOW BAT LOC - " + newValue);				
			}
			Boolean isChecked = (Boolean) newValue;
			dataStorage.setLowBatteryLocation(isChecked);
			// Checking asks PermissionRequester to set up low-battery location and unchecking
			// cancels it, so the stored flag and that setup change together.
			if(isChecked) {
				PermissionRequester.requestLowBatteryLocation(appContext);
			} else {
				PermissionRequester.cancelLowBatteryLocation(appContext);
				if(getActivity() != null) {
				    Report report;
				    Report sosReport;
					ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
					if (session.isEnabled()) {
						report = ReportFactory.createReport("event");
						report.putField("event", "settings_find_device_options_changed");
						report.putField("category", "Settings");
						report.putField("action", "Find Device Options Disabled");
						report.putField("label", "S.O.S");
						report.putField("feature", "General");
						report.putField("screen", "Settings - Find Device");
						report.putField("interactive", String.valueOf(true));
						report.putField("desired", String.valueOf(false));
						session.send(report);
						sosReport = ReportFactory.createReport("event");
						sosReport.putField("event", "settings_find_device_SOS");
						sosReport.putField("feature", "General");
						sosReport.putField("screen", "Settings - Find Device");
						sosReport.putField("category", "Settings");
						sosReport.putField("action", "SOS Disabled");
						sosReport.putField("interactive", String.valueOf(true));
						sosReport.putField("userInitiated", String.valueOf(true));
						sosReport.putField("desired", String.valueOf(false));
						session.send(sosReport);
					}
				}//end report
			}
		} 
		else if (key.compareTo("pref_airplane_lock_key")==0){
			if (Logger.isLoggable("LockSettingsFragment", Log.DEBUG)) {
				Logger.debug("Preferences", "Airplane lock - " + newValue);				
			}
			Boolean isChecked = (Boolean) newValue;
			dataStorage.setAirplaneLock(isChecked); 
			if (!isChecked && getActivity() != null){
				Report report;
				ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
				if (session.isEnabled()) {
					report = ReportFactory.createReport("event");
					report.putField("event", "settings_find_device_options_changed");
					report.putField("category", "Settings");
					report.putField("action", "Find Device Options Disabled");
					report.putField("label", "Airplane Mode Lock");
					report.putField("feature", "General");
					report.putField("screen", "Settings - Find Device");
					report.putField("interactive", String.valueOf(true));
					report.putField("desired", String.valueOf(false));
					session.send(report);
				}
			}//end report
		} 
		else if(key.compareTo("pref_capture_cam_key")==0){
			boolean value = (Boolean)newValue;
			if (Logger.isLoggable("LockSettingsFragment", Log.DEBUG)) {
				Logger.debug("Preferences", "Capture Camera - " + value);
			}
			// Turning capture cam off is not stored here; the PIN or activation screen is opened
			// with request code 5, and onActivityResult sets the final checkbox and stored value.
			// Turning it on is stored at once and enables the attempts list.
			if( !value ){
				this.launchPinOrActivation(5);
			} else {
				dataStorage.setCaptureCamEnabled(value);
				setPasswordAttemptsEnabled(value);
			}
		}
		else if (key.compareTo("pref_pw_lock_attempts_key") == 0) {
			final String value = (String)newValue;
			// The entry values are decimal strings such as "5"; the number is stored and shown in
			// the summary.
			dataStorage.setLockAttempts(Integer.valueOf((String)value));
			setPasswordAttemptsSummary(preference, Integer.valueOf((String)value));
		}
		else if(key.compareTo("pref_no_sim_lock_key")==0){
			boolean value = (Boolean)newValue;
			if (Logger.isLoggable("LockSettingsFragment", Log.DEBUG)) {
				Logger.debug("Preferences", "No SIM - " + value);
			}
			// Turning no-SIM lock off goes through the PIN screen with request code 6. Turning it
			// on sends the auto-lock report, shows dialog 1 and stores the flag.
			if( !value ){
				launchPinOrActivation(6);
			} else {
				if(getActivity() != null) {
					createAutoLockReport();
				}//end report
				showDialog(1);
				dataStorage.setNoSimLock(value);
			}
		}

		// Keys not matched above, and the checkbox branches, accept the change.
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 1 is the auto-lock notice shown after no-SIM lock is turned on; OK removes it so
		// it is not restored later.
		if(id==1){
			AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(getContext());
			builder.setMessage(R.string.ws_auto_lock_msg);
			builder.setMode(0);
			builder.setPositiveButton(R.string.ok, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog drops the dialog instead of just hiding it.
					removeDialog(1);
				}
			});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}
	
	private void refreshCaptureCamSettings() {
		// If the EMugshot feature is not displayed or the config hides capture cam, the whole
		// camera group is removed and nothing else is set up. Otherwise the attempts count is
		// clamped, the checkbox and list are wired, and the list is enabled only when capture cam
		// is on.
		Context appContext = getActivity().getApplicationContext();
		DataStorage dataStorage = DataStorage.getInstance(appContext);
		ConfigManager configManager = ConfigManager.getInstance(appContext);
		boolean showCaptureCamSettings;
		showCaptureCamSettings = configManager.isCaptureCameraVisible();

		Logger.debug(TAG, "capture cam is mugshot displayed = "
				+ WSFeatureConfig.EMugshot.isDisplayed(appContext)
				+ " capturecam setting visibility = " + showCaptureCamSettings);
		// Either condition removes the group: a displayed feature with a hidden config setting is
		// removed too.
		if (!WSFeatureConfig.EMugshot.isDisplayed(appContext)
				|| !showCaptureCamSettings) {
			Logger.debug(TAG,
					"capture cam inside removing capture cam settings");
			PreferenceGroup prefCameraGroup = (PreferenceGroup) this
					.findPreference("pref_capture_cam_group_key");
			String captureCamKey = "pref_find_dev_parent_key";
			Logger.debug(TAG, "capture cam preference parent key = "
					+ captureCamKey);
			Logger.debug(TAG, "capture cam prefCameraGroup is null?"
					+ (prefCameraGroup == null));
			if (prefCameraGroup != null) {
				PreferenceScreen screenPreference = getPreferenceScreen();
				Logger.debug(TAG,
						"capture cam is Screen preference null ?"
								+ (screenPreference == null));
				if (screenPreference != null) {
					screenPreference.removePreference(prefCameraGroup);
				}
			}
			return;
		} else {
			boolean setting;
			setting = dataStorage.isCaptureCamEnabled();
			Logger.debug(TAG, "capture cam inside else capture cam status = "
					+ (WSFeatureConfig.EMugshot.isEnabled(appContext) && showCaptureCamSettings));

			int maxValue = configManager.getCaptureCameraMaxAttempts();
			// Example of the clamp below: stored attempts 8 with config max 5 stores and shows 5;
			// stored 3 with max 5 is left as is.
			int value = dataStorage.getLockAttempts();

			// If it is greater than maxValue, that means it needs to be updated
			// Make value = maxValue and update
			if (value > maxValue) {
				value = maxValue;
				dataStorage.setLockAttempts(value);
			}

			Preference preference = (Preference) this
					.findPreference("pref_capture_cam_key");
			if (preference != null) {
				((CheckBoxPreference) preference).setChecked(setting);
				preference.setOnPreferenceChangeListener(this);
				// The checkbox is shown as stored but can be changed only when EMugshot is
				// enabled, not just displayed.
				preference.setEnabled(WSFeatureConfig.EMugshot
						.isEnabled(appContext));
			}

			// Update the maximum and minimum values
			preference = (Preference) this
					.findPreference("pref_pw_lock_attempts_key");
			if (preference != null) {
				preference.setOnPreferenceChangeListener(this);
				if (showCaptureCamSettings) {
					// The list range comes from config. Example: min 3 and max 5 give values
					// "3","4","5" with matching labels, and the current value is selected by its
					// string form.
					int minValue = configManager.getCaptureCameraMinAttempts();
					((ListPreference) preference).setValue(Integer
							.toString(value));
					((ListPreference) preference)
							.setEntryValues(buildAttemptsValues(minValue,
									maxValue));
					((ListPreference) preference)
							.setEntries(buildAttemptsEntries(minValue,
									maxValue));
				}
				// The summary uses the clamped value, so it matches what was stored.
				setPasswordAttemptsSummary(preference, value);
			}
			// We need to enable only when capture cam is enabled
			setPasswordAttemptsEnabled(setting);
		}
	}
	
	/**
	 * True when the device is not cellular-only or has telephony hardware, and either the config
	 * enables the auto-lock preference or CommonPhoneUtils.isLollipop() is true. Example: a
	 * cellular-only device without telephony gets false whatever the config says.
	 */
	private boolean isAutoLockOptionAvailable() {
		Context appContext = getActivity().getApplicationContext();
		DataStorage dataStorage = DataStorage.getInstance(appContext);
		final boolean hasTelephony = CommonPhoneUtils.hasTelephonyHardware(appContext);
		return ((!dataStorage.isCellularOnly() || hasTelephony) && 
				(ConfigManager.getInstance(appContext)
				.getBoolConfig(ConfigManager.Configuration.ENABLE_AUTO_LOCK_PREFERENCE) ||
				CommonPhoneUtils.isLollipop()));
	}
	
	private void refreshLockPreferences() {
		// Each section finds an entry by key and then either removes it from its category or sets
		// its checked state, enabled state and listeners. Change listeners are attached only on
		// enabled entries, so disabled ones never reach onPreferenceChange.
		Context appContext = getActivity().getApplicationContext();
		DataStorage dataStorage = DataStorage.getInstance(appContext);
		ConfigManager configManager = ConfigManager.getInstance(appContext);

		CommonPhoneUtils.hasTelephonyHardware(appContext);
		boolean isCellularOnly = dataStorage.isCellularOnly();
		boolean persistedCellularOnly = DataStorageInitializer.isPersistedCellularOnly(appContext); 
		boolean lockDeviceEnabled = WSFeatureConfig.ELock_Device.isEnabled(appContext);
		boolean lockDeviceDisplayed = WSFeatureConfig.ELock_Device.isDisplayed(appContext);
		configManager.isCaptureCameraVisible();

		// If lock options are not displayed, remove the whole lock options group
		if (!lockDeviceDisplayed) {
			PreferenceGroup prefCat = (PreferenceGroup) findPreference("pref_find_dev_lock_options_group_key");
			if (null != prefCat) {
				PreferenceScreen prefScr = getPreferenceScreen();
				if (null != prefScr) {
					prefScr.removePreference(prefCat);
				}
			}
		}

		if (lockDeviceDisplayed) {
			// Enable Auto Alarm
			Preference preference = (Preference) this.findPreference("pref_alarm_key");
			// The alarm checkbox is filled and wired only when the lock feature is enabled;
			// otherwise it stays visible but disabled.
			if (lockDeviceEnabled) {
				((CheckBoxPreference) preference).setChecked(dataStorage.isAlarmEnabled());
				preference.setOnPreferenceChangeListener(this);
				preference.setEnabled(lockDeviceEnabled);
			}
			preference.setEnabled(lockDeviceEnabled);
		}

		// Auto Send Location to buddy
		PreferenceCategory pCategory = (PreferenceCategory) this.findPreference("pref_lock_key");
		Preference preference = (Preference) this.findPreference("pref_auto_send_location_key");
		// Cellular-only devices, current or persisted, lose the auto-send entry entirely.
		if (isCellularOnly || persistedCellularOnly) {
			pCategory.removePreference(preference);
		} else {
			// Enable it only when location and SIM tracking are available
			// and the buddy list is not empty
			boolean enabled = WSFeatureConfig.ETrack_Location.isEnabled(appContext) &&
								WSFeatureConfig.ETrack_SIM.isEnabled(appContext) && 
								ConfigManager.getInstance(appContext).isAutoSendLocationSupported() && 
								DataStorage.getInstance(appContext).getBuddies().size() > 0;

			preference.setEnabled(enabled);

			if (enabled) {
				((CheckBoxPreference) preference).setChecked(dataStorage.isAutoSendLocation());
				preference.setOnPreferenceChangeListener(this);
			} else {
				((CheckBoxPreference) preference).setChecked(false);
			}
		}

		// Auto Send Location to buddy when phone is low on battery.
		preference = (Preference) findPreference("pref_auto_send_location_low_battery_key");
		// Low-battery location depends only on location tracking being enabled.
		boolean enabled = WSFeatureConfig.ETrack_Location.isEnabled(appContext);
		preference.setEnabled(enabled);
		if (enabled) {
			((CheckBoxPreference) preference).setChecked(dataStorage.isLocationOnLowBattery());
			preference.setOnPreferenceChangeListener(this);
		} else {
			((CheckBoxPreference) preference).setChecked(false);
		}
		// Lock devices when airplane mode is on.
		if (lockDeviceDisplayed) {
			preference = (Preference) findPreference("pref_airplane_lock_key");
			if (preference != null) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "nick name is " + dataStorage.getNickName());
				}
				// On devices this config check flags, the airplane lock box is removed instead of
				// shown.
				if (configManager.isKindleFire()) {
					pCategory.removePreference(preference);
				} else {
					((CheckBoxPreference) preference).setChecked(dataStorage.isAirplaneLock());
					preference.setOnPreferenceChangeListener(this);
					preference.setEnabled(lockDeviceEnabled);
				}
			}
		}

		// Capture Cam
		refreshCaptureCamSettings();

		//admin
		preference = (Preference) this.findPreference("pref_set_admin_key");
		if(preference != null){
			// The admin prompt is kept only on API level 8 and up where the config check passes.
			// Its order is saved before any removal, and it is removed when admin is already on.
			if (CommonPhoneUtils.getSdkVersion(getActivity()) >= 8 && configManager.isNotAmazonOrKindle()) {
				adminPreferenceOrder = preference.getOrder();
				if (DeviceAdminManager.getInstance(appContext).isDeviceAdminEnabled()) {
					pCategory.removePreference(preference);
				} else {
					// The admin prompt is only clickable when Lock Device or Secure Phone is enabled
					boolean canLockDevice = WSFeatureConfig.ELock_Device.isEnabled(appContext);
					boolean canSeePhone  = WSFeatureConfig.EMainMenu_SecurePhone.isEnabled(appContext);

					// The prompt stays visible without either feature but cannot be clicked.
					if (canLockDevice || canSeePhone) {
						preference.setOnPreferenceClickListener(this);	
					} else {
						preference.setEnabled(false);
					}
				}//end else

				// Listen to Changes on admin Status
				adminStateObserved = new Observer() {
					@Override
					public void onChanged(Object changed) {
						onAdminStateChanged((Boolean) changed);
					}

					public void onAdminStateChanged(Boolean changed) {
						refreshAdminPreference();
					}
				};
			} else {
				// A null observer turns off all admin-state handling in onStart, onStop and
				// refreshAdminPreference.
				this.adminStateObserved = null;
				pCategory.removePreference(preference);
			}
		}//end admin preference not null

		//gps
		preference = (Preference) this.findPreference("pref_set_gps_key");
		if (CommonPhoneUtils.isFeatureSupported(appContext)) {
			// On supported devices the GPS order is saved and a LocationManager is kept for the
			// listener; the prompt is removed while GPS is already on.
			gpsPreferenceOrder = preference.getOrder();
			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				pCategory.removePreference(preference);
			} else {
				boolean canLockDevice = WSFeatureConfig.ETrack_Location.isEnabled(appContext);

				if (canLockDevice) {
					preference.setOnPreferenceClickListener(this);	
				} else {
					preference.setEnabled(false);
				}
			}
		} else {
			// A null LocationManager turns off GPS listening and makes refreshGpsPreference do
			// nothing.
			locationManager = null;
			pCategory.removePreference(preference);
		}

		//buddy
		preference = (Preference) this.findPreference("pref_edit_buddy_key");	

		// The buddy entry is removed on cellular-only devices, or when neither SMS commands nor
		// SIM tracking are available.
		if(   isCellularOnly || persistedCellularOnly ||
				( !configManager.allowSmsCommands() && 
						 !WSFeatureConfig.ETrack_SIM.isEnabled(appContext))) {
			pCategory.removePreference(preference);
		} else {
			preference.setOnPreferenceClickListener(this);	
			
			// Disable the buddy list when both Track Location and Track SIM are disabled
			if (!WSFeatureConfig.ETrack_Location.isEnabled(appContext) && !WSFeatureConfig.ETrack_SIM.isEnabled(appContext)) {
				preference.setEnabled(false);
			}
		}

		// Lock Message
		if (lockDeviceDisplayed) {
			preference = (Preference) this.findPreference("pref_lock_msg_key");
			if (preference != null) {
				// On cellular-only devices the summary is replaced with a dedicated string before
				// the stored message is loaded.
				if (isCellularOnly || persistedCellularOnly) {
					((EditTextPreference) preference).setSummary(R.string.ws_pref_tab_lock_msg_summary);
				}
				((EditTextPreference) preference).setText(dataStorage.getLockMessage());

				if (lockDeviceEnabled) {
					preference.setEnabled(true);
					preference.setOnPreferenceChangeListener(this);
					preference.setOnPreferenceClickListener(this);
				} else {
					preference.setEnabled(false);
				}
			}
		}

		// Auto Lock (No SIM)
		if (lockDeviceDisplayed) {
			Preference autoLockPreference = (Preference) findPreference("pref_no_sim_lock_key");
			// When auto-lock is not available, the entry is removed from the lock options group,
			// not from the main category.
			if (!isAutoLockOptionAvailable()) {
				PreferenceCategory category=(PreferenceCategory)findPreference("pref_find_dev_lock_options_group_key");
				category.removePreference(autoLockPreference);
			} else if(lockDeviceEnabled){
				autoLockPreference.setEnabled(true);
				autoLockPreference.setOnPreferenceChangeListener(this);
				autoLockPreference.setOnPreferenceClickListener(this);
				((CheckBoxPreference) autoLockPreference).setChecked(dataStorage.isNoSimLock());
			} else {
				autoLockPreference.setEnabled(false);
			}
		}
	}

	/**
	 * Builds one label per count from minValue to maxValue, at index i - minValue. Example: min 3,
	 * max 5 gives three labels formatted with "3", "4" and "5", lining up with
	 * buildAttemptsValues.
	 */
	private String[] buildAttemptsEntries(int minValue, int maxValue) {
		String[] entries = new String[maxValue - minValue + 1];
		String entryPattern = getResources().getString(R.string.ws_pref_pw_lock_attempts_dialog_entry);
		for (int i = minValue; i <= maxValue; i++) {
			entries[i - minValue] = StringFormatter.format(entryPattern, new String[] {String.valueOf(i) });
		}
		return entries;
	}

	/**
	 * Gives the stored values for the same range; index k holds minValue + k, so label and value
	 * match by index.
	 */
	private String[] buildAttemptsValues(int minValue, int maxValue) {
		String[] entryValues = new String[maxValue - minValue + 1];
		for (int i = minValue; i <= maxValue; i++) {
			entryValues[i - minValue] = String.valueOf(i);
		}
		return entryValues;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {

		final FragmentActivity activity = getActivity();
		if(activity != null){
			String key = preference.getKey();
	
			if(key.compareTo("pref_edit_buddy_key")==0){
				// Request code 100 sends the result to refreshLocationSendPreference, so an edited
				// buddy list can enable or disable auto-send.
				startActivityForResult(QuaveVexIntents.EDIT_BUDDY_LIST.getIntentObj(activity)
										.putExtra("com.ixsarix.edit_buddy_notify", false), 100);
			}
			else if(key.compareTo("pref_set_gps_key")==0){
	    		Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
	    		try {
	    			// If no activity handles the location settings action, the failure is logged
	    			// and the screen stays.
	    			startActivity(i);
	    		} catch (Exception e) {
	    			if (Logger.isLoggable(TAG, Log.WARN)) {
	    				Logger.warn(TAG, "start activity :"+ i.getAction()+"..failed");		
	    			}
	    		}
			}
			else if(key.compareTo("pref_set_admin_key")==0){
					// Asks for device admin; the result comes back through the admin-state
					// observer, not onActivityResult.
					DeviceAdminManager.getInstance(activity).requestDeviceAdmin(activity);
			}
			
			if(key.compareTo("pref_lock_msg_key")==0){
				final EditText editText = ((EditTextPreference)preference).getEditText();
				final String message = DataStorage.getInstance(activity).getLockMessage(); 
				// post queues the update on the view's thread after the current click handling,
				// then loads the stored message and puts the cursor at its end.
				editText.post(new Runnable(){
					@Override
					public void run(){
						editText.setText(message);
						editText.setSelection(editText.getText().length());
					}
				});
			}
		}
		return true;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Only start, stop and first-fix events refresh the prompt; other GPS events are ignored.
		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
	        case GpsStatus.GPS_EVENT_STOPPED:
	        case GpsStatus.GPS_EVENT_FIRST_FIX:
	            refreshGpsPreference();
	        break;
		}
	}
	
	/**
	 * With GPS on, the prompt is removed. With GPS off, the existing prompt is reused or a new one
	 * is built with the same key, summary and order; it is then added, made clickable and titled
	 * with an "off" state in the reminder color.
	 */
	private void refreshGpsPreference(){
		Activity activity = getActivity();
		
		if(activity == null)
			return;
		
		PreferenceCategory pCategory = (PreferenceCategory) this.findPreference("pref_lock_key");
		Preference preference = (Preference) this.findPreference("pref_set_gps_key");	
		
		if(locationManager != null){
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				if(preference != null)
					pCategory.removePreference(preference);
				return;
			} else if(preference == null){
				preference = new com.zenrivio.preference.Preference(activity);
				preference.setKey("pref_set_gps_key");						
				preference.setSummary(R.string.ws_pref_set_gps_summary);
				// If the admin prompt is gone, the GPS prompt takes the admin slot; otherwise it
				// goes back to its own saved order.
				preference.setOrder(this.findPreference("pref_set_admin_key") == null? this.adminPreferenceOrder : this.gpsPreferenceOrder);
			} 
			pCategory.addPreference(preference);
			preference.setOnPreferenceClickListener(this);	
			// The mask drops the alpha byte for the six-digit HTML color. Example: 0xFFFF8800
			// becomes 0xFF8800, written as #FF8800.
			int overrideColor = 0x00ffffff & activity.getResources().getColor(R.color.text_reminder);
			preference.setTitle(Html.fromHtml(
					String.format("<font>%s</font><font color=\"#%06X\">%s</font>", //$NON-NLS-1$
							activity.getString(R.string.ws_pref_set_gps_title), overrideColor, activity.getString(R.string.state_off))));
		}
	}
	
	/**
	 * Mirrors refreshGpsPreference for device admin, but first reports if the admin state changed
	 * since it was last recorded. The title prefix is chosen by the config's
	 * old-device-administrator flag.
	 */
	private void refreshAdminPreference(){
		Activity activity = getActivity();
		
		if(activity == null)
			return;
		
		PreferenceCategory pCategory = (PreferenceCategory) this.findPreference("pref_lock_key");
		Preference preference = (Preference) this.findPreference("pref_set_admin_key");	
		
		// This check is to make sure that we are registered for admin state change event.
		if(this.adminStateObserved != null){
			// hasAdminStateChanged also records the new state, so the same change is reported only
			// once.
			if(hasAdminStateChanged()) //Report when the state changes.
				reportUninstallProtection();
			if (DeviceAdminManager.getInstance(activity).isDeviceAdminEnabled()) {
				if(preference != null)
					pCategory.removePreference(preference);
				return;
			} else if(preference == null){
				preference = new com.zenrivio.preference.Preference(activity);
				preference.setKey("pref_set_admin_key");						
				preference.setSummary(R.string.ws_pref_set_admin_summary);			
				preference.setOrder(this.adminPreferenceOrder);
			} 
			pCategory.addPreference(preference);
			preference.setOnPreferenceClickListener(this);	
			int overrideColor = 0x00ffffff & activity.getResources().getColor(R.color.text_reminder);

			int prefixId = ConfigManager.getInstance(getActivity().getApplicationContext()).isOldDeviceAdministrator() ? R.string.ws_dp_state_deviceadmin_prefix: R.string.ws_dp_state_uninstall_protection_prefix;

			preference.setTitle(Html.fromHtml(
					String.format(
							"<font>%s</font><font color=\"#%06X\">%s</font>", activity.getString(prefixId), overrideColor, activity.getString(R.string.state_off))));
		}
	}
	
	/**
	 * Enables the attempts list only while capture cam is on; there is nothing to do if the entry
	 * was removed with its group.
	 */
	private void setPasswordAttemptsEnabled(boolean enabled) {
		Preference prefAttempt = (Preference) this.findPreference("pref_pw_lock_attempts_key");
		if (prefAttempt != null) {
			prefAttempt.setEnabled(enabled);
		}
	}

	/**
	 * Example: a template with one placeholder and 5 attempts gives the template text with "5"
	 * filled in.
	 */
	private void setPasswordAttemptsSummary(Preference addPref, int numAttempts) {
		String summaryTemplate = this.getResources().getString(R.string.ws_pref_pw_lock_attempts_summary);
		String summary = StringFormatter.format(summaryTemplate, new String[] { String.valueOf(numAttempts) });
		addPref.setSummary(summary);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 returns from the PIN screen opened when capture cam is turned off. Any
		// result code other than 3 or 999 gives true. Example: result 3 gives false, so the box is
		// unchecked, off is stored, the attempts list is disabled and a report is sent.
		if (requestCode == 5) {							
			boolean result = (!((resultCode == 3) || (resultCode == 999)));				
			CheckBoxPreference captureCamPreference = (CheckBoxPreference)this.findPreference("pref_capture_cam_key");
			captureCamPreference.setChecked(result);
			DataStorage.getInstance(getActivity().getApplicationContext()).setCaptureCamEnabled(result);
			setPasswordAttemptsEnabled(result);
			if (!result && getActivity() != null) {
				Report report;
				ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
				if (session.isEnabled()) {
					report = ReportFactory.createReport("event");
					report.putField("event", "settings_find_device_capture_cam_disabled");
					report.putField("category", "Settings");
					report.putField("action", "Capture Cam Disabled");
					report.putField("feature", "General");
					report.putField("screen", "Settings - Find Device");
					report.putField("interactive", String.valueOf(true));
					report.putField("desired", String.valueOf(false));
					session.send(report);
				}
			}
		} else if (100 == requestCode) {
			//Handle edit buddy changes if any.							
			if(getActivity() != null) {
				refreshLocationSendPreference(getActivity().getApplicationContext());
			}
		}  else if(requestCode == 6){																		
			// Same mapping for no-SIM lock: the report is sent first when the result is false,
			// then the checkbox and stored flag are set from the result.
			boolean result = (!((resultCode == 3) || (resultCode == 999)));
			if(!result && getActivity() != null) {
				Report report;
				ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
				if (session.isEnabled()) {
					report = ReportFactory.createReport("event");
					report.putField("event", "settings_find_device_auto_lock_disabled");
					report.putField("category", "Settings");
					report.putField("trigger", "Normal");
					report.putField("action", "Auto Lock Disabled");
					report.putField("label", "Auto Lock");
					report.putField("feature", "General");
					report.putField("screen", "Settings - Find Device");
					report.putField("interactive", String.valueOf(true));
					report.putField("desired", String.valueOf(false));
					session.send(report);
				}
			}							
			CheckBoxPreference noSimLockPreference = (CheckBoxPreference)this.findPreference("pref_no_sim_lock_key");
			noSimLockPreference.setChecked(result);
			DataStorage.getInstance(getActivity().getApplicationContext()).setNoSimLock(result);
		}
	}
	
	/**
	 * When the build flag checked here is on and the app is not activated, the activation screen
	 * opens and the host activity finishes, so no result returns. Otherwise the create-PIN screen
	 * opens when no PIN hash exists, or the ask-PIN screen when one does, with requestCode passed
	 * through to onActivityResult.
	 */
	private void launchPinOrActivation(int requestCode) {
		final FragmentActivity activity = getActivity();
		if (ConfigManager.getInstance(activity).isIntelBuildEnabled() && !SettingsStore.getInstance(activity).isActivated()) {
			startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntentObj(activity));
			getActivity().finish();
		} 
		else{ 
			if (TextUtils.isEmpty(SettingsStore.getInstance(activity).getPinHash())) {                                                                        
				startActivityForResult(QuaveVexIntents.SHOW_CREATE_PIN.getIntentObj(activity), requestCode);
			}else {
				startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(activity), requestCode);
			}
		}
	}
	
	private void createAutoLockReport(){
		// Called only after onPreferenceChange has checked for an activity, since getActivity is
		// used here without a check.
		ReportSession session = new ReportSessionImpl(getActivity().getApplicationContext());
		Report report;
		if (session.isEnabled()) {
			report = ReportFactory.createReport("event");
			report.putField("event", "settings_find_device_auto_lock");
			report.putField("category", "Settings");
			// The trigger label depends on whether the host activity was started with the
			// fromAutoLockOptIn extra.
			if (getActivity().getIntent().getBooleanExtra("fromAutoLockOptIn", false)) {
				report.putField("trigger", "Opt In Prompt");
			} else {
				report.putField("trigger", "Normal");
			}
			report.putField("action", "Auto Lock Enabled");
			report.putField("label", "Auto Lock");
			report.putField("feature", "General");
			report.putField("screen", "Settings - Find Device");
			report.putField("interactive", String.valueOf(true));
			report.putField("desired", String.valueOf(false));
			session.send(report);
		}				
	}
	
	/* Reports whether uninstall protection is currently enabled or disabled. */
	private void reportUninstallProtection() {
		if (getActivity() != null) {
			ReportSession session = new ReportSessionImpl(
					getActivity().getApplicationContext());
			if (session.isEnabled()) {
				// The label reflects the admin state at send time, not the state before the
				// change.
				String trigger = DeviceAdminManager.getInstance(getActivity())
						.isDeviceAdminEnabled() ? "Enabled" : "Disabled";

				Report report = ReportFactory
						.createReport("event");
				report.putField("event", "settings_uninstall_protection");
				report.putField("category", "Settings");
				report.putField("action", "Uninstall Protection Invoked");
				report.putField("label", trigger);
				report.putField("feature", "General");
				report.putField("screen", "Settings - Find Device");
				report.putField("interactive", String.valueOf(true));
				report.putField("desired", String.valueOf(false));
				session.send(report);
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "Uninstall Protection Invoked: " + trigger);
				}
			}
		}
	}
	
	/* Returns whether the admin state differs from the last recorded one,
	   and records the current state. */
	private boolean hasAdminStateChanged() {
		// Example: recorded false and now enabled gives true and records true, so an immediate
		// second call gives false.
		boolean changed = DeviceAdminManager.getInstance(getActivity())
				.isDeviceAdminEnabled() != lastDeviceAdminEnabled;

		lastDeviceAdminEnabled = DeviceAdminManager.getInstance(
				getActivity()).isDeviceAdminEnabled();
		return changed;
	}
	
	
	// Refreshes the auto send location preference after the buddy list was edited
	private void refreshLocationSendPreference(Context appContext) {
		
		// Repeats the auto-send section of refreshLockPreferences so a changed buddy list is
		// applied on return. Example: adding a first buddy, with tracking enabled and supported,
		// enables the box and restores its stored checked state.
		DataStorage dataStorage = DataStorage.getInstance(appContext);
		Preference preference;
		boolean isCellularOnly = dataStorage.isCellularOnly();
		boolean persistedCellularOnly = DataStorageInitializer.isPersistedCellularOnly(appContext);
	
	
		PreferenceCategory pCategory = (PreferenceCategory) this
				.findPreference("pref_lock_key");
	
		// Auto Send Location to buddy
		preference = (Preference) this
				.findPreference("pref_auto_send_location_key");
	
		// The cellular-only check is repeated so an entry removed at creation is not re-enabled
		// here.
		if (isCellularOnly || persistedCellularOnly) {
			pCategory.removePreference(preference);
		} else {
			// Enable it only when location and SIM tracking are available
			// and the buddy list is not empty
			boolean enabled =  WSFeatureConfig.ETrack_Location
							.isEnabled(appContext)
							&& WSFeatureConfig.ETrack_SIM
							.isEnabled(appContext)
							&& ConfigManager.getInstance(appContext)
							.isAutoSendLocationSupported()
									&& dataStorage
									.getBuddies().size() > 0;
	
			preference.setEnabled(enabled);
	
			// The change listener is attached only when enabled, matching refreshLockPreferences.
			if (enabled) {
				((CheckBoxPreference) preference)
						.setChecked(dataStorage.isAutoSendLocation());
				preference.setOnPreferenceChangeListener(this);
			} else {
				((CheckBoxPreference) preference).setChecked(false);
			}
		}
	}
	
	}
