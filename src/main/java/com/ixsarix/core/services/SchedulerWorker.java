package com.ixsarix.core.services;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.commandService.WorkerCallback;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.taskScheduler.BackupBeforeWipeTask;
import com.ixsarix.taskScheduler.ClientUpdateTask;
import com.ixsarix.taskScheduler.InitBackupTask;
import com.ixsarix.taskScheduler.SchedulerTask;
import com.ixsarix.taskScheduler.SecurityQuestionTipTask;
import com.ixsarix.taskScheduler.SendBsCommandTask;
import com.ixsarix.taskScheduler.SilentActivationTask;
import com.ixsarix.taskScheduler.SurveySubmitTask;
import com.ixsarix.taskScheduler.UserUpdateTask;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Worker that maps the "JOB_ID" input to a QuaveVexJob and starts the matching scheduler task.
 * doWork returns Result.success() for every handled job, whatever the started task does afterwards.
 */
public class SchedulerWorker extends BaseWSWorker {

    public SchedulerWorker(Context context, WorkerParameters params) {

        super(context, params);
    }
    @Override
    public ListenableWorker.Result doWork() {
        int workId;
        Data data=getInputData();
        // -1 is the value used when the input data carries no "JOB_ID".
        workId = data.getInt("JOB_ID", -1);
        if (Logger.isLoggable("SchedulerWorker", Log.DEBUG)) {
            Logger.d("SchedulerWorker", "MMSCOMMAND "
                    + QuaveVexJob.getJobById(workId).name() + workId);
        }
        switch (QuaveVexJob.getJobById(workId)) {
            case USER_UPDATE_TASK:
                runTask(new UserUpdateTask(getApplicationContext(),new WorkerCallback(this,data)));
                break;

            case CLIENT_UPDATE_TASK:
                runTask(new ClientUpdateTask(getApplicationContext(),new WorkerCallback(this,data)));
                break;

            case AUTO_BACKUP_TASK:
                // With auto backup turned off, the pending schedule is cancelled instead of
                // running a backup, so it stops firing.
                if(DataStorage.getInstance(getApplicationContext()).isAutoBackupEnabled()){
                    runTask(new AutoBackupTask(getApplicationContext(),new WorkerCallback(this,data)));
                }else{
                    AutoBackupTask.cancelScheduled();
                }
                break;

            case INIT_BACKUP_TASK:
                runTask(new InitBackupTask(getApplicationContext(),new WorkerCallback(this,data)));
                break;

            case BACKUP_BEFORE_WIPE_TASK:
                runTask(new BackupBeforeWipeTask(getApplicationContext(),new WorkerCallback(this,data)));
                break;

            case SILENT_ACTIVATION_TASK:
                // Silent activation runs only while the config does not yet report the device as
                // activated.
                if(! ConfigManager.getInstance(getApplicationContext()).isActivated())
                    runTask(new SilentActivationTask(getApplicationContext()));
                break;

            case SEND_BS_COMMAND:

                Bundle extras = new Bundle();
                // The BS command from CommandManager is cast to BuySubscriptionCommand; any other
                // command type throws ClassCastException here.
                BuySubscriptionCommand command = (BuySubscriptionCommand) CommandManager.getInstance(getApplicationContext())
                        .createCommand(Commands.BS.toString());
                command.setPurchaseParams(extras.getString("AFFID"),
                        extras.getString("PURCHASE_TOKEN"),
                        extras.getInt("PURCHASE_TIME", 0),
                        extras.getInt("PURCHASE_TYPE", 1),
                        extras.getInt("PURCHASE_MODE", 5));

                if (Logger.isLoggable("SchedulerWorker", Log.DEBUG)) {
                    Logger.d("SchedulerWorker", "BS command in SchedulerService " + command.toString());
                }
                runTask(new SendBsCommandTask(getApplicationContext(), new WorkerCallback(this,data), command));
                break;

            case SURVEY_SUBMIT_SERVER_CALL_SCHEDULER:
                // Survey and silent activation tasks are built without a WorkerCallback, unlike
                // the other tasks here.
                runTask(new SurveySubmitTask(getApplicationContext()));
                break;

            case SECURITY_QUESTION_USER_TIP_SCHEDULER:
                runTask(new SecurityQuestionTipTask(getApplicationContext(),new WorkerCallback(this,data),data));
                break;


        }
        return ListenableWorker.Result.success();
    }
    /**
     * Single point where every task is started, so a subclass can override it to intercept
     * execution.
     */
    protected void runTask(SchedulerTask task) {
        task.execute();
    }

}
