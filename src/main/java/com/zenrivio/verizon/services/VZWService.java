/*
 * Started service that handles each start intent as its own IntentTask on BackgroundExecutor,
 * switching on the action as mapped by QuaveVexIntents. onStartCommand and each finishing task
 * share a pending-task counter and the latest start id, and both touch them under the service's
 * monitor. When the last pending task finishes, the service stops itself with the newest start id.
 * On boot it shows the EULA-reject, upgrade and remind-me notifications, updates notification
 * settings and starts OOBE, in that order.
 */
package com.zenrivio.verizon.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseService;
import com.zenrivio.verizon.sim.SimChangeNotifier;
import com.zenrivio.verizon.notifications.EulaRejectNotification;
import com.zenrivio.verizon.notifications.NotificationSettings;
import com.zenrivio.verizon.notifications.RemindMeLaterNotification;
import com.zenrivio.verizon.notifications.UpgradeNotification;
import com.zenrivio.verizonoobe.OobeManager;
import com.zenrivio.verizonoobe.SuwCompleteStore;
import com.zenrivio.verizonoobe.stub.registration.OobeRegistrationFlow;
import com.ixsarix.utils.QuaveVexIntents;

public class VZWService extends BaseService
{

    private static final String logTag = VZWService.class.getSimpleName();

    /**
     * Counts tasks that are queued but not yet finished. It is raised in onStartCommand and
     * lowered in IntentTask's finally block, always while holding the service lock.
     */
    private int pendingTasks;
    /**
     * stopSelf(int) does nothing if a newer start id has been delivered, so keeping the latest id
     * stops the service only after the most recent start.
     */
    private int lastStartId;

    /**
     * Runs one start intent's handler on a background thread, then does its share of the stop
     * bookkeeping.
     */
    private class IntentTask implements Runnable {
        private final Intent intent;
        private final Context context;

        IntentTask(Intent intent, Context context) {
            this.intent = intent;
            // Handlers receive the application context. handlePostTrialExpiry is the exception and
            // uses the service itself.
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            try {
                // The action must be one that QuaveVexIntents recognizes, because getIntent
                // returns null for any other.
                switch (QuaveVexIntents.getIntent(intent.getAction())) {
                    // Boot runs every notification handler with systemBooted set to true, then
                    // starts OOBE as the last step.
                    case SYS_BOOT_COMPLETED:
                        notifyEulaReject(context, true);
                        handleUpgradeNotification(context, true);
                        handleUpgradeReminder(context, true);
                        handlePostTrialExpiry();
                        OobeManager.getInstance(context).start();
                        break;
                    case EULA_REJECT_NOTIFICATION:
                        notifyEulaReject(context, false);
                        break;
                    case POST_TRIAL_EXPIRY_NOTIFICATION:
                        handlePostTrialExpiry();
                        break;
                    case EULA_ACCEPT_NOTIFICATION:
                        handleUpgradeNotification(context, false);
                        break;
                    case REMIND_ME_LATER_NOTIFICATION:
                        handleUpgradeReminder(context, false);
                        break;
                    case OOBE_RETRY_BROADCAST:
                        OobeManager.getInstance(context).start();
                        break;
                    case ACTION_SIM_STATE_CHANGED:
                        handleSimStateChanged(context);
                        break;
                    case SUW_COMPLETED:
                        handleSuwCompleted(context, intent);
                        break;
                }
            } finally {
                // This is in finally, so the task is counted as done even when a handler throws.
                // The service stops once no queued task is left.
                final VZWService service = VZWService.this;
                if (service != null) {
                    synchronized (service) {
                        // Example: starts with ids 1 and 2 leave pendingTasks at 2 and lastStartId
                        // at 2. The first task to finish brings the count to 1. The second brings
                        // it to 0 and calls stopSelf(2).
                        if (--service.pendingTasks == 0) {
                            service.stopSelf(service.lastStartId);
                        }
                    }
                }
            }
            return;
        }
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        Logger.isLoggable(logTag, 3);

        // The count is raised before the task is submitted, so a fast task cannot reach zero and
        // stop the service while this start is still uncounted.
        synchronized (this) {
            pendingTasks++;
            lastStartId = startId;
        }
        BackgroundExecutor.execute(new IntentTask(intent, this));

        // The restart behaviour after the process is killed is whatever BaseService returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind( Intent arg0 )
    {

        //  Use this method to interact with a running service.  For now, we don't need this
        return null;
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "--- Service stopped ---");
        }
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
     * NotificationSettings is built from the service instance, not from the task's application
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

    private void handleSimStateChanged(Context context) {
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "Handling SIM state changed");
        }

        // Each SIM state change creates a new notifier instance.
        SimChangeNotifier simChangeNotifier = new SimChangeNotifier(context);
        simChangeNotifier.notifySimChange();
    }

    /**
     * The whole SUW-complete intent is handed to SuwCompleteStore before the registration flow is
     * started.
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
        // A new OobeRegistrationFlow is created and started for every SUW-complete intent.
        OobeRegistrationFlow mOobeRegFlow = new OobeRegistrationFlow(context);
        mOobeRegFlow.start();
    }

}
