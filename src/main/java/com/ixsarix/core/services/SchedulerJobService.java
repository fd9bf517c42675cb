package com.ixsarix.core.services;

import android.app.job.JobParameters;
import android.os.PersistableBundle;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSJobService;
import com.zenrivio.commandService.JobCallback;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.taskScheduler.BackupBeforeWipeTask;
import com.ixsarix.taskScheduler.ClientUpdateTask;
import com.ixsarix.taskScheduler.InitBackupTask;
import com.ixsarix.taskScheduler.SilentActivationTask;
import com.ixsarix.taskScheduler.SurveySubmitTask;
import com.ixsarix.taskScheduler.SchedulerTask;
import com.ixsarix.taskScheduler.UserUpdateTask;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexJob;

/**
 * JobScheduler counterpart of SchedulerService: it maps the job id to the same scheduler tasks.
 */
public class SchedulerJobService extends BaseWSJobService {
    @Override
    protected boolean handleRequest(JobParameters params) {

        Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(params.getJobId()).name() +
                params.getJobId());
        switch(QuaveVexJob.getJobById(params.getJobId())) {
            case USER_UPDATE_TASK:
                scheduleTask (
                        new UserUpdateTask(getApplicationContext(), new JobCallback(this, params)));
                break;
            case CLIENT_UPDATE_TASK:
                scheduleTask(
                        new ClientUpdateTask(getApplicationContext(), new JobCallback(this, params)));
                break;
            case AUTO_BACKUP_TASK:
                // With auto backup disabled, the method returns false and no task is started.
                // Every other path, including unmatched ids, returns true.
                if (DataStorage.getInstance(getApplicationContext()).isAutoBackupEnabled())
                    scheduleTask (
                            new AutoBackupTask (
                                    getApplicationContext(), new JobCallback(this, params)));
                else {
                    return false;
                }
                break;
            case INIT_BACKUP_TASK:
                scheduleTask (
                        new InitBackupTask(getApplicationContext(), new JobCallback(this, params)));
                break;
            case BACKUP_BEFORE_WIPE_TASK:
                scheduleTask (
                        new BackupBeforeWipeTask (
                                getApplicationContext(), new JobCallback(this, params)));
                break;
            case SILENT_ACTIVATION_TASK:
                // Silent activation is started only while the stored flag is false. It gets no
                // JobCallback, unlike the backup and update tasks.
                if(!ConfigManager.getInstance(getApplicationContext()).isActivated())
                    scheduleTask (new SilentActivationTask(getApplicationContext()));
                break;
            case SEND_BS_COMMAND:
                PersistableBundle extras=params.getExtras();
                BuySubscriptionCommand cmd = (BuySubscriptionCommand) CommandManager.getInstance (
                        getApplicationContext()).createCommand(Commands.BS.toString());
                // Missing extras default to time 0, type 1 and mode 5. This branch only sets
                // purchase parameters on the BS command and schedules no task.
                cmd.setPurchaseParams(extras.getString("AFFID"),
                        extras.getString("PURCHASE_TOKEN"),
                        extras.getInt("PURCHASE_TIME", 0),
                        extras.getInt("PURCHASE_TYPE", 1),
                        extras.getInt("PURCHASE_MODE",
                                5));
                if (Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug (
                            TAG, "BS command in SchedulerService " +
                                    cmd.toString());
                break;
            case SURVEY_SUBMIT_SERVER_CALL_SCHEDULER:
                scheduleTask(new SurveySubmitTask(getApplicationContext()));
                break;
        }
        return true;
    }

    /**
     * Returning false tells JobScheduler not to reschedule the job when it is stopped.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
    /**
     * The task starts on BackgroundExecutor, so handleRequest returns before the task runs.
     */
    protected void scheduleTask(final SchedulerTask task) {
        BackgroundExecutor.execute(new TraceableRunnable("WS", "schedule_service") {
            @Override
            public void run() {
                task.start();
            }
        });
    }
}
