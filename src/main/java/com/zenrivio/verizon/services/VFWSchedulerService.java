/*
 * Runs the work that VZWBaseReceiver schedules through JobScheduler on Android O and later.
 * onStartJob reads the job id and an optional "action" extra and hands them to a JobTask on
 * BackgroundExecutor. The task maps the id back to a VZWSAndroidJob and calls the matching
 * handler, each of which builds a notification, settings, SIM or setup-wizard helper and runs it.
 * onStartJob returns false, so the system treats the job as finished at once while the task runs
 * on.
 */
package com.zenrivio.verizon.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.verizon.sim.SimChangeNotifier;
import com.zenrivio.verizon.notifications.EulaRejectNotification;
import com.zenrivio.verizon.notifications.NotificationSettings;
import com.zenrivio.verizon.notifications.RemindMeLaterNotification;
import com.zenrivio.verizon.notifications.UpgradeNotification;
import com.zenrivio.verizon.notifications.VZWInAppUpdateCheckWorker;
import com.zenrivio.verizonoobe.OobeManager;
import com.zenrivio.verizonoobe.SuwCompleteStore;
import com.zenrivio.verizonoobe.stub.registration.OobeRegistrationFlow;
import com.ixsarix.utils.QuaveVexIntents;

public class VFWSchedulerService extends JobService {
    private static final String logTag = VFWSchedulerService.class.getSimpleName();

    /**
     * Carries one job's id, context and action string onto the background thread. The action is
     * non-null only for jobs scheduled with extras.
     */
    private class JobTask implements Runnable {
        private final int jobId;
        private final Context context;
        private final String action;

        JobTask(int jobId, Context context, String action) {
            this.jobId = jobId;
            this.context = context.getApplicationContext();
            this.action = action;
        }

        @Override
        public void run() {
            // The ids are the VZWSAndroidJob values VZWBaseReceiver scheduled with.
            switch (VZWSAndroidJob.getJobById(jobId)) {
                // Boot runs the EULA reject, upgrade and remind-later notifications with the
                // booted flag, refreshes post-trial settings, checks for an in-app update, starts
                // OOBE and finally does a one-off SIM check.
                case HANDLE_SYS_BOOT_COMPLETED:
                    notifyEulaReject(context, true);
                    handleUpgradeNotification(context, true);
                    handleUpgradeReminder(context, true);
                    handlePostTrialExpiry();
                    checkInAppUpdate(context);
                    OobeManager.getInstance(context).start();
                    recheckSimState(context);
                    break;
                case HANDLE_EULA_REJECT_NOTIFICATION:
                    notifyEulaReject(context, false);
                    break;
                case HANDLE_POST_TRIAL_EXPIRY_NOTIFICATION:
                    handlePostTrialExpiry();
                    break;
                case HANDLE_EULA_ACCEPT_NOTIFICATION:
                    handleUpgradeNotification(context, false);
                    break;
                case HANDLE_REMIND_ME_LATER_NOTIFICATION:
                    handleUpgradeReminder(context, false);
                    break;
                case HANDLE_OOBE_RETRY_BROADCAST:
                    OobeManager.getInstance(context).start();
                    break;
                case HANDLE_ACTION_SIM_STATE_CHANGED:
                    handleSimStateChanged(context);
                    break;
                case HANDLE_SUW_COMPLETED:
                    // The action string saved at scheduling time is turned back into an intent
                    // here. SuwCompleteStore therefore gets the intent QuaveVexIntents builds for
                    // that action, and extras on the original broadcast never reach it.
                    handleSuwCompleted(context, QuaveVexIntents.getIntent(action).getIntentObj(context));
                    break;
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String action = null;
        // Jobs other than setup-wizard completion are scheduled without the extra, so the action
        // stays null for them.
        if (params.getExtras() != null) {
            action = params.getExtras().getString("action");
        }

        BackgroundExecutor.execute(new JobTask(
                params.getJobId(), this, action));
        // Returning false tells JobScheduler that no work is still in progress, so the job is
        // neither kept alive nor rescheduled while JobTask runs.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // onStartJob has already reported the job done, so there is nothing to stop and no
        // reschedule is requested.
        return false;
    }

    private void notifyEulaReject(Context context, boolean systemBooted)
    {
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "Handling EULA reject notification, system booted: " + systemBooted);
        }

        (new EulaRejectNotification(context, systemBooted)).show();
    }

    /**
     * Builds NotificationSettings from the service itself rather than from the task's application
     * context.
     */
    private void handlePostTrialExpiry()
    {
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "Handling post trial expiry notification");
        }

        (new NotificationSettings(this)).update();
    }

    private void handleUpgradeNotification(Context context, boolean systemBooted)
    {
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "Handling upell notification, system booted: " + systemBooted);
        }

        (new UpgradeNotification(context, systemBooted)).show();
    }

    private void handleUpgradeReminder(Context context, boolean systemBooted)
    {
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "Handling upell notification, system booted: " + systemBooted);
        }

        (new RemindMeLaterNotification(context, systemBooted)).show();
    }

    private void checkInAppUpdate(Context context) {
        RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
        // RegistrationStorage can turn off only the update check; the other boot steps still run.
        if (registrationStorage.shouldSkipInAppUpdateCheck()) {
            return;
        }
        VZWInAppUpdateCheckWorker.checkForUpdate(context);
    }

    private void handleSimStateChanged(Context context) {
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "Handling SIM state changed");
        }

        SimChangeNotifier simChangeNotifier = new SimChangeNotifier(context);
        simChangeNotifier.notifySimChange();
    }

    /**
     * Stores the setup-wizard completion data first, then starts the OOBE registration flow on the
     * same context.
     */
    private void handleSuwCompleted(Context context, Intent intent) {
        /**
         * store SetUpWizardCompletion info
         */
        Logger.debug(logTag, "SUW complete broadcast received. Store boradcast info.");
        (new SuwCompleteStore(context, intent)).store();

        /**
         * Trigger StubOOBE from SP
         */
        Logger.debug(logTag, "Trigger SPStubOOBE registration flow.");
        OobeRegistrationFlow mOobeRegFlow = new OobeRegistrationFlow(context);
        mOobeRegFlow.start();
    }

    /**
     * Only an absent SIM leads to the SIM-change notification here; any other state read at boot
     * is just logged.
     */
    private void recheckSimState(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "ReChecking SIM state changed. State:" + simState);
        }
        if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            handleSimStateChanged(context);
        }
    }

}
