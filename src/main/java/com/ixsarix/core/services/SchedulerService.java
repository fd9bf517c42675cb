package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commands.Commands;
import com.zenrivio.utils.JobUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.commandService.BaseWSService;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.taskScheduler.BackupBeforeWipeTask;
import com.ixsarix.taskScheduler.ClientUpdateTask;
import com.ixsarix.taskScheduler.InitBackupTask;
import com.ixsarix.taskScheduler.SilentActivationTask;
import com.ixsarix.taskScheduler.SurveySubmitTask;
import com.ixsarix.taskScheduler.SchedulerTask;
import com.ixsarix.taskScheduler.UserUpdateTask;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class SchedulerService extends BaseWSService {

    @Override
    protected void handleRequest(Intent intent) {
        // Null intents, intents with no action, and actions with no matching QuaveVexIntents
        // value are ignored.
        if (intent == null || intent.getAction() == null)
            return;
        QuaveVexIntents action = QuaveVexIntents.getIntent(intent.getAction());
        if (action == null)
            return;

        final Context context = getApplicationContext();
        if (context == null)
            return;

        if (Logger.isLoggable("SchedularService", Log.DEBUG))
            Logger.debug("SchedularService",
                    "Intent = " + QuaveVexIntents.getIntent(action.toString()));

        switch (action) {
            case USER_UPDATE_TASK:
                scheduleTask (intent,
                        new UserUpdateTask(context, new JobCallback(this)));
                break;
            case CLIENT_UPDATE_TASK:
                scheduleTask (
                        intent,
                        new ClientUpdateTask(context, new JobCallback(this)));
                break;
            case AUTO_BACKUP_TASK:
                if (DataStorage.getInstance(context).isAutoBackupEnabled())
                    scheduleTask (
                            intent, new AutoBackupTask(context, new JobCallback(this)));
                else
                    AutoBackupTask.cancelSchedule();
                break;
            case INIT_BACKUP_TASK:
                scheduleTask (
                        intent, new InitBackupTask(context, new JobCallback(this)));
                break;
            case BACKUP_BEFORE_WIPE_TASK:
                scheduleTask (intent,
                        new BackupBeforeWipeTask(context, new JobCallback(this)));
                break;
            case SILENT_ACTIVATION_TASK:
                if(!ConfigManager.getInstance(context).isActivated())
                    scheduleTask (
                            intent, new SilentActivationTask(getApplicationContext()));
                break;
            case SEND_BS_COMMAND:
                BuySubscriptionCommand cmd = (BuySubscriptionCommand) CommandManager.getInstance (
                        context).createCommand(Commands.BS.toString());
                cmd.setPurchaseParams(intent.getStringExtra("AFFID"),
                        intent.getStringExtra("PURCHASE_TOKEN"),
                        intent.getIntExtra("PURCHASE_TIME", 0),
                        intent.getIntExtra("PURCHASE_TYPE", 1),
                        intent.getIntExtra("PURCHASE_MODE",
                                5));
                if (Logger.isLoggable("SchedularService", Log.DEBUG))
                    Logger.debug ("SchedularService", "BS command in SchedulerService " +
                            cmd.toString());
                break;
            case SURVEY_SUBMIT_SERVER_CALL_SCHEDULER:
                scheduleTask(intent, new SurveySubmitTask(getApplicationContext()));
                break;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    protected void scheduleTask(Intent intent, final SchedulerTask task) {
        BackgroundExecutor.execute(new TraceableRunnable("WS", "schedule_service") {
            @Override
            public void run () {
                task.start();
            }
        } );
    }

    /**
     * Does nothing unless client update is enabled in config. Android 8.0 and later throw
     * IllegalStateException when an app starts a service from the background; then the same task
     * is scheduled as a job with a 1 ms delay. On older releases the exception is swallowed.
     */
    private static void startClientUpdate(Context context) {
        ConfigManager config = ConfigManager.getInstance (context);
        if (config.getBoolConfig(ConfigManager.Configuration.CLU_ENABLED)) {
            try {
                context.startService (
                        QuaveVexIntents.CLIENT_UPDATE_TASK.getIntentObj(context));
            }
            catch (IllegalStateException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobUtils.scheduleJob (
                            context, SchedulerJobService.class, QuaveVexJob.CLIENT_UPDATE_TASK.getId(), 1L);
                }
            }

        }
    }

    public static void scheduleServices(Context context) {
        try {
            ConfigManager config = ConfigManager.getInstance(context);
            // A registered but not yet activated preload or silent-activation build runs only the
            // client update. It returns before the subscription and survey checks.
            if ((config.isPreloadBuildEnabled() || config.isSilentActivationEnabled())
                    && (RegistrationStorage.getInstance(context).isRegistered()) &&
                    !(DataStorage.getInstance(context).isActivated())) {
                startClientUpdate(context);
                return;
            }

            // An activated device starts the subscription check and the client update. Each uses
            // the same job fallback when a background service start is refused.
            if (DataStorage.getInstance(context).isActivated()) {
                try {
                    context.startService (
                            QuaveVexIntents
                                    .SUBSCRIPTION_CHECKING_TASK.getIntentObj(context));
                }
                catch (IllegalStateException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JobUtils.scheduleJob (
                                context, SchedulerJobService.class, QuaveVexJob.SUBSCRIPTION_CHECKING_TASK.getId(), 1L);
                    }
                }
                startClientUpdate(context);

            }

            // The pending survey submission is checked independently of activation.
            if (DataStorage.getInstance(context).isSurveySubmitPending()) {
                try {
                    context.startService (
                            QuaveVexIntents.SURVEY_SUBMIT_SERVER_CALL_SCHEDULER.getIntentObj(context));
                }
                catch (IllegalStateException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JobUtils.scheduleJob (
                                context, SchedulerJobService.class, QuaveVexJob.SURVEY_SUBMIT_SERVER_CALL_SCHEDULER.getId(), 1L);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("SchedularService", "Exception ",e);
        }
    }
}
