/*
 * Drives a status tile for device protection that derives a colored HTML summary and a RiskLevel
 * from the buddy count, GPS, device-admin state and SIM tracking. onStart registers a GPS status
 * listener, a settings observer on allowed location providers, LiveData observers for admin state
 * and buddy data, and a listener on the "provider.user" config file; onStop removes the same set
 * under the same conditions. Each of these sources ends in refreshSummary, which recomputes the
 * whole tile on the UI thread. A click opens the feature for registered users or starts phone
 * activation otherwise, and every click sends a find-device report when reporting is enabled.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.core.services.SMSAndConnectionWorker;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class DeviceProtectionFragment extends StatusFeatureFragment implements
		GpsStatus.Listener {
	private final static String LOG_TAG = "DeviceProtectionFragment";

	/**
	 * Obtained in onInitializeAttributes and checked for null before every use.
	 */
	private LocationManager locationManager;

	/**
	 * Only the "user_registered" key triggers a refresh; that same preference decides the click
	 * path and the unregistered summary.
	 */
	private ConfigFile.Listener userStorageListener = new ConfigFile.Listener() {
		@Override
		public void onStorageChanged(ConfigFile file, String key) {
			if (TextUtils.equals(key, "user_registered")) {
				refreshSummaryOnUiThread();
			}
		}
	};

	/**
	 * Runs on the background executor's handler; posts to the UI thread for the same reason.
	 */
	private final ContentObserver locationObserver = new ContentObserver(
			BackgroundExecutor.getHandler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshSummaryOnUiThread();
		}
	};

	/**
	 * If the fragment is detached, getActivity() is null and the refresh is dropped.
	 */
	private void refreshSummaryOnUiThread() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshSummary();
				}
			});
		}
	}

	/**
	 * One observer instance serves both the admin-state and buddy LiveData, so onStop can remove
	 * it from each; the Boolean value is ignored and a full refresh runs.
	 */
	private final Observer<Boolean> registrationObserver = new Observer<Boolean>() {
		@Override
		public void onChanged(Boolean enrolled) {
			handleRegistrationChange(enrolled);
		}

		public void handleRegistrationChange(Boolean enrolled) {
			refreshSummary();
		}
	};

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		// The location manager is fetched here, before onStart and onResume use it.
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		mAttrFeature = context.getString(R.string.feature_dp_mainpage);
		mAttrIcon = R.drawable.ic_dp_watermark;
		mAttrTitle = context.getText(R.string.ws_missing_device_title);
		mAttrFragmentClass = "com.ixsarix.fragments.MissingDeviceFragment";
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without location permission, adding the GPS listener throws SecurityException (from Android 11 on, UnsupportedOperationException always). The error
		// is logged and the tile works without GPS events.
		if (locationManager != null) {
			try {
				locationManager.addGpsStatusListener(this);
			} catch (SecurityException | UnsupportedOperationException ex) {
				Logger.warn(LOG_TAG, "", ex);
			}
		}

		// The activity is dereferenced without a null check from here on.
		Activity activity = getActivity();

		ContentResolver resolver = activity.getContentResolver();

		// false for notifyForDescendants, so only changes to this exact settings URI are reported.
		resolver.registerContentObserver(
				Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false,
				locationObserver);

		// These registration conditions match the ones in onStop, so each observer added here is
		// removed there.
		if (CommonPhoneUtils.getSdkVersion(activity) >= 8) {
			DeviceAdminManager.getInstance((Context) activity).getAdminStateLiveData()
					.observe(this, registrationObserver);
		}

		// Buddy data is observed only for non-legacy activations, matching the buddy section of
		// refreshSummary.
		if (!DataStorage.getInstance(activity).isLegacyActivated()) {
			DataStorage.getInstance(activity).getBuddyLiveData()
					.observe(this, registrationObserver);
		}

		ConfigStorage storage = new ConfigStorage(getActivity());
		ConfigFile userStorage = (ConfigFile) storage
				.getStorage("provider.user");
		// If the config file is absent, no listener is added and user_registered changes do not
		// refresh the tile.
		if (userStorage != null) {
			userStorage.addListener(userStorageListener);
		}

		// An initial refresh, since none of the listeners fire on registration alone.
		refreshSummary();
	}

	/**
	 * True only when all three permissions are granted.
	 */
	private boolean hasSmsContactsPermissions(Context context) {
		return PermissionUtils.hasPermissions(context, new String[]{
				"android.permission.SEND_SMS",
				"android.permission.READ_PHONE_STATE",
				"android.permission.READ_CONTACTS"
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the activation state is 2 and the permissions are now granted, the
		// pending-permission flag is cleared, SMSAndConnectionWorker is scheduled under the
		// SIM-state job id with the value 1000L, and the GPS listener is registered again.
		if (com.zenrivio.activation.ActivationManager.getInstance(getContext())
				.getState() == 2) {
			if (hasSmsContactsPermissions(getContext())) {
				com.zenrivio.activation.ActivationManager.getInstance(getContext()).setPermissionPending(false);
				JobScheduler2.schedule(getContext(), SMSAndConnectionWorker.class,
						QuaveVexJob.ACTION_SIM_STATE_CHANGED.getId(), 1000L,
						false, false);
				if (locationManager != null) {
					try {
						locationManager.addGpsStatusListener(this);
					} catch (SecurityException | UnsupportedOperationException ex) {
						Logger.warn(LOG_TAG, "", ex);
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (locationManager != null) {
			try {
				// Only UnsupportedOperationException is caught on removal, unlike the add calls,
				// which also catch SecurityException.
				locationManager.removeGpsStatusListener(this);
			} catch (UnsupportedOperationException ex) {
				Logger.warn(LOG_TAG, "", ex);
			}
		}

		Activity activity = getActivity();

		ContentResolver resolver = activity.getContentResolver();
		resolver.unregisterContentObserver(locationObserver);

		if (CommonPhoneUtils.getSdkVersion(activity) >= 8) {
			DeviceAdminManager.getInstance((Context) activity).getAdminStateLiveData()
					.removeObserver(registrationObserver);
		}

		if (!DataStorage.getInstance(activity).isLegacyActivated()) {
			DataStorage.getInstance(activity).getBuddyLiveData().removeObserver(registrationObserver);
		}

		ConfigStorage storage = new ConfigStorage(getActivity());
		ConfigFile userStorage = (ConfigFile) storage
				.getStorage("provider.user");
		if (userStorage != null) {
			userStorage.removeListener(userStorageListener);
		}
	}

	@Override
	protected void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);

		refreshSummary();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		refreshSummary();
	}

	@Override
	public void onClick(View v) {
		// Registered users get the base click handling; others get extras with trigger 1 and a
		// post-activation action stored in the inherited mAttrExtras field before the activation
		// activity is started.
		if (PreferenceReader.getBoolean(getActivity(),
				"user_registered")) {
			super.onClick(v);
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("trigger_id", 1);
			bundle.putString("action_after_activation",
					"mcafee.intent.action.main.lock");
			mAttrExtras = bundle;

			startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
		}
		// The report is sent on both click paths.
		reportFindDeviceEvent();
	}

	private void reportFindDeviceEvent() {

		final Activity activity = getActivity();
		Context context = null;

		if (activity != null) {
			context = activity.getApplicationContext();
		}
		// Returns without reporting when the fragment has no activity.
		if (context == null) {
			return;
		}
		final ReportSession reportSession = new ReportSessionImpl(context);
		if (reportSession.isEnabled()) {
			Report report = ReportFactory.createReport("event");

			report.putField("event",
					"application_menu_find_device");
			report.putField("category", "Application");
			report.putField("action", "Menu - Find Device");
			report.putField("feature", "General");
			report.putField("screen", "Application - Main Screen");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			// Safe maps to Green, Risk to Red and Reminding to Orange; any other level sends the
			// report with no Event.Label.1 field.
			RiskLevel state = getStatus();
			if (state == RiskLevel.Safe) {
				report.putField("Event.Label.1", "Green");

			} else if (state == RiskLevel.Risk) {
				report.putField("Event.Label.1", "Red");

			} else if (state == RiskLevel.Reminding) {
				report.putField("Event.Label.1", "Orange");
			}

			reportSession.send(report);

		}

	}

	/**
	 * An enabled feature recomputes the summary on the UI thread. A disabled feature shows an
	 * "activate now" summary with Reminding status for unregistered users, and goes back through
	 * the base disabled handling for registered ones.
	 */
	private void refreshSummary() {

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (isFeatureEnable()) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The activity is fetched again inside the runnable because the fragment can
					// detach between posting and running.
					final Activity activity = getActivity();
					if (activity == null) {
						return;
					}
					// Starts as Safe with no summary. Each later check replaces the summary when
					// it finds a problem, but writes its "on" text only while the state is still
					// Safe, so the last failing check decides the text.
					RiskLevel state = RiskLevel.Safe;
					int color = R.color.text_safe;
					String summary = null;
					if (WSFeatureConfig.ETrack_Location.isEnabled(activity)
							|| WSFeatureConfig.ETrack_SIM.isEnabled(activity)) {
						DataStorage dataStorage = DataStorage.getInstance(activity);
						final boolean legacyUser = dataStorage.isLegacyActivated();
						final boolean upgradedUser = DataStorageInitializer
								.isUpgradedUser(activity);

						// The buddy count only matters for users who are neither legacy-activated
						// nor upgraded.
						if (!legacyUser && !upgradedUser) {

							int buddyCount = dataStorage.getBuddyCount();
							state = RiskLevel.Reminding;
							color = R.color.text_reminder;
							// The plural form is chosen by buddyCount, and the count is then
							// substituted into it.
							summary = activity.getResources()
									.getQuantityString(
											R.plurals.ws_dp_state_buddy,
											buddyCount);

							// A count of 0 or less stays Reminding in the reminder color; 1 or
							// more flips to Safe. For example, a count of 2 picks the plural for
							// 2, inserts "2" and wraps it in the safe color. The branches for 1
							// and for more than 1 produce the same result.
							if (buddyCount <= 0) {
								summary = StringFormatter.format(summary,
										new String[] { String
												.valueOf(buddyCount) });
								// Masking with 0xFFFFFF drops the alpha byte so %06X prints six
								// hex digits; a color of 0xFF4CAF50 becomes "4CAF50".
								summary = String.format(
										"<font color=\"#%06X\">%s</font>",
										0xFFFFFF & activity.getResources()
												.getColor(color), summary);

							} else if (buddyCount == 1) {
								state = RiskLevel.Safe;
								color = R.color.text_safe;
								String buddyAdded = StringFormatter.format(summary,
										new String[] { String
												.valueOf(buddyCount) });
								summary = String.format(
										"<font color=\"#%06X\">%s</font>",
										0xFFFFFF & activity.getResources()
												.getColor(color), buddyAdded);

							} else {
								state = RiskLevel.Safe;
								color = R.color.text_safe;
								String buddyAdded = StringFormatter.format(summary,
										new String[] { String
												.valueOf(buddyCount) });
								summary = String.format(
										"<font color=\"#%06X\">%s</font>",
										0xFFFFFF & activity.getResources()
												.getColor(color), buddyAdded);

							}

						}
					}

					// The GPS line is considered only when location tracking is enabled and the
					// device has GPS hardware.
					if (WSFeatureConfig.ETrack_Location.isEnabled(activity)
							&& CommonPhoneUtils
									.hasGps(activity)) {

						// GPS off forces Reminding and replaces any buddy summary; GPS on writes
						// its text only if nothing has been flagged yet.
						if (!isGpsEnabled()) {
							state = RiskLevel.Reminding;
							color = R.color.text_reminder;
							summary = String
									.format("<font>%s</font><font color=\"#%06X\">%s</font>",
											activity.getString(R.string.ws_dp_state_gps_prefix),
											0xFFFFFF & activity.getResources()
													.getColor(color),
											activity.getString(R.string.state_off));
						} else if (state == RiskLevel.Safe) {
							summary = String
									.format("<font>%s</font><font color=\"#%06X\">%s</font>",
											activity.getString(R.string.ws_dp_state_gps_prefix),
											0xFFFFFF & activity.getResources()
													.getColor(color),
											activity.getString(R.string.state_on));
						}
					}

					// Only the device-admin check sets this, and a true value skips the SIM
					// section, so an inactive admin is not overwritten by a SIM message.
					boolean hasProblem = false;
					if (WSFeatureConfig.ELock_Device.isEnabled(activity)) {
						// The label is the device-administrator prefix for old device-admin
						// configurations and the uninstall-protection prefix otherwise.
						int prefix = R.string.ws_dp_state_deviceadmin_prefix;
						if (!(ConfigManager.getInstance(activity)
								.isOldDeviceAdministrator())) {
							prefix = R.string.ws_dp_state_uninstall_protection_prefix;
						}
						// The admin check runs only on SDK 8 or later and when the ConfigManager
						// device check passes; otherwise this section leaves state and summary
						// unchanged.
						if (CommonPhoneUtils
								.getSdkVersion(activity) >= 8
								&& ConfigManager.getInstance(activity)
										.isNotAmazonOrKindle()) {
							if (!DeviceAdminManager.getInstance(
									(Context) activity).isAdminActive()) {
								hasProblem = true;
								state = RiskLevel.Reminding;
								color = R.color.text_reminder;
								summary = String
										.format("<font>%s</font><font color=\"#%06X\">%s</font>",
												activity.getString(prefix),
												0xFFFFFF & activity
														.getResources()
														.getColor(color),
												activity.getString(R.string.state_off));

							} else if (state == RiskLevel.Safe) {
								summary = String
										.format("<font>%s</font><font color=\"#%06X\">%s</font>",
												activity.getString(prefix),
												0xFFFFFF & activity
														.getResources()
														.getColor(color),
												activity.getString(R.string.state_on));
							}

						}

					}

					// SIM tracking is shown only on devices with telephony hardware, when SIM
					// tracking is enabled, and when no admin problem was found.
					if (CommonPhoneUtils.hasTelephonyHardware(activity)) {
						if (WSFeatureConfig.ETrack_SIM
								.isEnabled(activity)
								&& !hasProblem) {

							// SIM tracking counts as off if it is disabled in storage or SEND_SMS
							// is not granted.
							if (!(DataStorage.getInstance(activity).isTrackSimEnabled()
									&& PermissionUtils.hasPermission(
											getActivity(),
											"android.permission.SEND_SMS"))) {
								state = RiskLevel.Reminding;
								color = R.color.text_reminder;
								summary = String
										.format("<font>%s</font><font color=\"#%06X\">%s</font>",
												activity.getString(R.string.ws_main_dp_state_track_sim_prefix),
												0xFFFFFF & activity
														.getResources()
														.getColor(color),
												activity.getString(R.string.state_off));
							} else if (state == RiskLevel.Safe
									&& !WSFeatureConfig.ELock_Device
											.isEnabled(activity)) {
								// The SIM "on" text is written only when the lock feature is
								// disabled, so it does not replace the admin "on" text.
								summary = String
										.format("<font>%s</font><font color=\"#%06X\">%s</font>",
												activity.getString(R.string.ws_main_dp_state_track_sim_prefix),
												0xFFFFFF & activity
														.getResources()
														.getColor(color),
												activity.getString(R.string.state_on));
							}
						}

					}

					// The summary is hidden when none was built or when the tile is selected; the
					// status is set either way.
					if (summary == null) {
						setSummary(null);
					} else {
						if (isSelected()) {
							setSummary(null);
						} else {
							setSummary(Html.fromHtml(summary));
						}
					}

					setStatus(state);
				}

			});

		} else {
			if (!PreferenceReader.getBoolean(activity,
					"user_registered")) {

				setSummary(Html.fromHtml(String
						.format("<font color=\"#%06X\">%s</font>",
								0xFFFFFF & activity.getResources().getColor(
										R.color.activate_now_text_color),
								activity.getString(R.string.activate_now))));
				setStatus(RiskLevel.Reminding);

			} else {
				super.onEnabledChanged(false);
			}

		}
	}

	/**
	 * Returns false when the device has no GPS hardware or no location manager, and otherwise
	 * reports whether the GPS provider is enabled.
	 */
	private boolean isGpsEnabled() {
		if (CommonPhoneUtils.hasGps(getActivity())) {
			if (locationManager != null) {
				return locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
		}
		return false;
	}

	public void onGpsStatusChanged(int event) {
		// Only start, stop and first-fix events trigger a refresh; all other GPS events are
		// ignored.
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
		case GpsStatus.GPS_EVENT_STOPPED:
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			refreshSummary();
			break;
		}
	}
}
