/*
 * Decides where the app goes when this task runs. With silent activation on, the main screen opens
 * after a delay. Otherwise the license type, the stored registration state and the
 * forced-registration config choose between finishing the task and launching registration.
 * maybeStartClientUpdate and refreshRegistrationState push the stored EULA and SKU values to the
 * registration updater and may start the client update service. The delayed launch runnable is
 * kept in a field so onDestroy can cancel it.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Intent;

import com.elmetor.analytics.api.Track;
import com.zenrivio.activation.DeferredRegistrationCheckReminder;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.registration.update.RegistrationUpdater;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class ActivationCheckFragment extends TaskFragment {

    private static final String MODULE = "ActivationCheckFragment";
    /**
     * Kept so onDestroy can remove it from TaskRunner; otherwise the posted launch stays queued
     * after the fragment is destroyed.
     */
    private Runnable delayedLaunchTask = null;

    @Override
    public void runTask() {
        final Activity activity = getActivity();
        if(activity != null) {
            final ConfigManager configManager = ConfigManager.getInstance(activity);
            // Cleared on each path that finishes the task or schedules the main screen. It stays
            // true for license type 6 and for forced registration, and those paths reach the
            // registration launch below.
            boolean showReg = true;
            if (configManager != null) {
                if (configManager.isSilentActivationEnabled()) {

                    if (configManager.isEulaSuppressed()) {
                        Logger.debug(MODULE,"In EULA Suppressed");
                        // Registration state is refreshed before the delayed launch is posted.
                        // maybeStartClientUpdate checks suppression again and also requires that
                        // silent activation has not started.
                        maybeStartClientUpdate();
                    }

                    delayedLaunchTask = new Runnable() {
                        @Override
                        public void run() {
                            startActivitySafely(IntentFactory.create(getActivity(), "mcafee.intent.action.main").setFlags(
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            getActivity().finish();
                        }
                    };
                    // The main screen opens 2000 ms later with FLAG_ACTIVITY_SINGLE_TOP and the
                    // hosting activity finishes; finishTask is not called on this path.
                    TaskRunner.postDelayed(delayedLaunchTask, 2000L);
                    showReg = false; // we eventually launch the main activity. Therefore, no need to show registration.

                } else {

                    final LicenseManager manager = new LicenseManager(activity);
                    int licenseType = manager.getLicenseType();
                    // The isLoggable check means the concatenated message is only built when that
                    // log level is enabled.
                    if (Logger.isLoggable(MODULE, 3)) {
                        Logger.debug(MODULE, "licenseType " + licenseType);
                    }
                    // License type 6 deliberately does nothing, so showReg stays true and
                    // registration is launched below.
                    if (licenseType == 6) {
                        /*
                         * Should launch registration
                         */
                    } else if (RegistrationStorage.getInstance(activity).isRegistered()) {
                        /*
                         * Registered already
                         */
                        finishTask();
                        showReg = false;// registration done
                    } else {
                        /*
                         * Unregistered, check whether registration is forced
                         */
                        String isForceRegistration = String.valueOf(configManager
                                .getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION));
                        if (isForceRegistration.equals("true")) {
                            // registration is forced
                        } else {
                            /*
                             * Registration is not forced. An unregistered user
                             * with license type 0 is tracked as
                             * Basic_User_Non_Registered
                             */
                            if (licenseType == 0) {
                                // An unregistered, non-forced user with license type 0 is
                                // rewritten to type 5. The user is tracked with the non-registered
                                // basic user label and stored through setSubscriptionInfo together
                                // with Long.MAX_VALUE and the current time.
                                licenseType = 5;
                                long currentTime = System.currentTimeMillis();
                                int days = (int)((Long.MAX_VALUE - currentTime) / (24 * 3600 * 1000));
                                if (Logger.isLoggable(MODULE, 3)) {
                                	Logger.debug(MODULE, "user_attribute license type set to " + licenseType);
                                }
                                Track.userAttribute()
                                        .dataSet("DefaultDataSet")
                                        .add("Product_License", getString(R.string.basic_user_non_register))
                                        .finish();
                                ConfigManager.getInstance(activity).setSubscriptionInfo(licenseType,
                                        days, Long.MAX_VALUE, currentTime,
                                        true);

                                // A positive DEFERRED_REGISTRATION_EXPIRE_DAY schedules
                                // DeferredRegistrationCheckReminder under a fixed task name; zero
                                // or a negative value skips scheduling. For example, 7 produces
                                // DailyTrigger(7, 0).
                                int daysBeforeDeferredReg = configManager.getIntConfig(ConfigManager.Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY);
                                if (daysBeforeDeferredReg > 0) {
                                    long offset = 0;
                                    DailyTrigger trigger = new DailyTrigger(daysBeforeDeferredReg, offset);
                                    TaskScheduler scheduler = new TaskScheduler(activity);
                                    scheduler.schedule("mfe.schedule.deferred.registration.check",
                                            trigger, new DeferredRegistrationCheckReminder());
                                    if (Logger.isLoggable(MODULE, 3)) {
                                        Logger.debug(MODULE, "schedule: " + trigger);
                                    }
                                }
                            }
                            // Every non-forced unregistered user with a license type other than 6
                            // ends here: the task finishes and no registration screen is shown.
                            finishTask();
                            showReg = false;
                        }
                    }
                }
            }

            if (showReg) {
                Logger.debug(MODULE,"show registration");
                // The registration intent gets IS_OOBE_ACTIVATION only when the launching intent
                // carried it as true. It gets is_on_boarding_reg when FORCE_REGISTRATION is true.
                // The activity then finishes.
                Intent reg = IntentFactory.create(activity,
                        QuaveVexIntents.ACTIVATE_PHONE.toString());
                Intent cachedIntent = activity.getIntent();
                boolean isOOBE = cachedIntent.getBooleanExtra("IS_OOBE_ACTIVATION", false);
                if (Logger.isLoggable(MODULE, 3)) {
                    Logger.debug(MODULE, "show registration isOOBE: " + isOOBE);
                }
                if (cachedIntent != null && isOOBE) {
                    reg.putExtra("IS_OOBE_ACTIVATION", true);
                }

                boolean forceRegistration = configManager.getBoolConfig(
                        ConfigManager.Configuration.FORCE_REGISTRATION);
                if (cachedIntent != null && forceRegistration) {
                    reg.putExtra("is_on_boarding_reg", true);
                }


                startActivitySafely(reg);
                activity.finish();
            }
        }

        // Runs on every call, even when there is no activity. The runnable reads getActivity()
        // again when it executes.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CommonPhoneUtils.fetchFFCValueAndStore(getActivity());
            }
        });
    }

	/**
	 * Refreshes only when the EULA is suppressed and no silent activation has started.
	 */
	private void maybeStartClientUpdate() {
		
		ConfigManager cfgManager = ConfigManager.getInstance(getActivity());
		boolean bEulaSuppressed = cfgManager.isEulaSuppressed();
		boolean bResultedSilentReg = cfgManager.isSilentActivationStarted();
		
		// if eula should be suppressed
		if (bEulaSuppressed && bResultedSilentReg == false) {

			// call share registration state & client update
			refreshRegistrationState();
		}
	}
	
	/**
	 * Sends the stored EULA acceptance string and SKU period days to RegistrationUpdater. The
	 * client update service is started only when CLU_ENABLED is true.
	 */
	private void refreshRegistrationState() {
		// get an instance of config manager
		ConfigManager cfgMgr = ConfigManager.getInstance(getActivity());
		
		
		// update the registration
		RegistrationUpdater.updateRegistration(getActivity(),
		cfgMgr.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED),
		cfgMgr.getIntConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS));

		// if client update feature is already enabled, try fetching device
		// information using client update
		if (cfgMgr.getBoolConfig(ConfigManager.Configuration.CLU_ENABLED) == true) {
			Intent service = QuaveVexIntents.CLIENT_UPDATE_TASK
					.getIntentObj(getActivity());
			getActivity().startService(service);
		}
	}
	
	/**
	 * Any exception from startActivity is logged and swallowed, so both callers still go on to
	 * finish the activity.
	 */
	private final void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } 
        catch (Exception e) {
            Logger.error(MODULE, "startActivityNoThrow", e);
        }
    }

    @Override
    public void onDestroy() {
        if (delayedLaunchTask != null) {
            TaskRunner.remove(delayedLaunchTask);
        }
        super.onDestroy();
    }
}
