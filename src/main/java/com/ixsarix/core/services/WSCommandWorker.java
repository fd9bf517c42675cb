package com.ixsarix.core.services;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.core.SubscriptionCheck;
import com.ixsarix.core.UserUpdateCheck;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * WorkManager counterpart of WSCommandService. The "JOB_ID" input picks the branch, and the input
 * Data is passed on to operationEnded and to the started checks.
 */
public class WSCommandWorker extends BaseWSWorker {

    private static final String LOG_TAG = WSCommandWorker.class.getSimpleName();
    Object lock = new Object();

    public WSCommandWorker(Context context, WorkerParameters params) {

        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data data = getInputData();
        int workId;
        // -1 is the value used when the input data carries no "JOB_ID".
        workId = data.getInt("JOB_ID", -1);
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "WorkID = " + workId);
        }

        QuaveVexJob intent = QuaveVexJob.getJobById(workId);
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "MMSCOMMAND "
                    + "intent = " + QuaveVexJob.getJobById(workId).name() + workId);
        }
        // An exception thrown by any branch on this thread is printed and turns the result into
        // Result.failure() instead of Result.success(). Failures inside commands queued on BackgroundExecutor
        // do not reach this catch.
        try {
            switch (intent) {
                case GET_LOCATION:
                    operationStart(LOG_TAG, "get location");
                    Command locCommand = null;
                    try {
                        locCommand = CommandParser.parse(
                                getApplicationContext(), DataStorage
                                        .getInstance(getApplicationContext()).getLocationCommand(), "");
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, "Error in parsing location command", e);
                    }
                    if (locCommand != null) {
                        runCommands(new Command[]{locCommand}, data);
                    }
                    operationEnded(LOG_TAG, "Location", data);
                    break;
                case HANDLE_NEW_REQ:
                    operationStart(LOG_TAG, "handle new req");
                    // n is 1 when the input carries no count. Only as many commands as the queue
                    // holds are taken: with n = 3 and one queued command, slots 1 and 2 stay null
                    // and runCommands skips them.
                    int n = data.getInt(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
                    Command[] commands = new Command[n];
                    int i = 0;
                    while (n != 0) {
                        // Each check-and-remove, and the decrement, runs under this worker's own
                        // lock object rather than the queue's monitor as in the services.
                        synchronized (lock) {
                            if (!mExecuteCommandQueue.isEmpty()) {
                                commands[i++] = mExecuteCommandQueue.remove();
                            }
                            n--;
                        }
                    }
                    runCommands(commands, data);
                    operationEnded(LOG_TAG, "HANDLE_NEW_REQ", data);
                    break;
                case ACTION_USER_UPDATE:
                    operationStart(LOG_TAG, "user update");
                    // The check gets this worker and the input data. This branch does not call
                    // operationEnded.
                    new UserUpdateCheck(DataStorage.getInstance(getApplicationContext()), getApplicationContext(),
                            this, data).start();
                    break;
                case CHECK_SUBSCRIPTION:
                    operationStart(LOG_TAG, "check sub");
                    // As with the user update, the check receives this worker and the input data,
                    // and no operationEnded follows here.
                    SubscriptionCheck subSvCheck = new SubscriptionCheck(
                            DataStorage.getInstance(getApplicationContext()), getApplicationContext(), this, data);
                    subSvCheck.start();
                    break;
                case START_HEART_BEAT:
                    operationStart(LOG_TAG, "Heart beat");
                    boolean hb = DataStorage.getInstance(getApplicationContext()).isActivated();
                    // With legacy activation support, a legacy activation also enables the heart beat
                    if (ConfigManager.getInstance(getApplicationContext()).getBoolConfig(ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT)) {
                        hb = hb || DataStorage.getInstance(getApplicationContext()).isLegacyActivated();
                    }
                    if (hb) {
                        // A missing "Force Heart Beat" input leaves forceCall false.
                        boolean isRemoved = data.getBoolean("Force Heart Beat", false);
                        HeartBeatTask hbTask = new HeartBeatTask(getApplicationContext());
                        hbTask.forceCall = isRemoved;
                        hbTask.start();
                    }
                    operationEnded(LOG_TAG, "Heart beat", data);
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success();

    }


    public void runCommands(final Command[] commands, Data data) {
        for (final Command command : commands) {
            // The declared type is already Command, so this test only filters out null slots left
            // by HANDLE_NEW_REQ.
            if (command instanceof Command) {
                if (!(command instanceof WSBaseCommand)) {
                    continue;
                }
                final WSBaseCommand baseCommand = (WSBaseCommand) command;
                if (baseCommand != null) {
                    // Foreground commands run on the calling thread inside their own
                    // operationStart/operationEnded pair. Background ones run that pair on the
                    // executor, so this method can return before they finish.
                    if (!baseCommand.runsInBackground()) {
                        operationStart(LOG_TAG, "runIncomingCommands");
                        baseCommand.executeCommand();
                        operationEnded(LOG_TAG, "Command Execution", data);
                    } else {
                        BackgroundExecutor.execute(new TraceableRunnable("Command", "execute") {
                            @Override
                            public void run() {
                                operationStart(LOG_TAG, "runIncomingCommands");
                                baseCommand.executeCommand();
                                operationEnded(LOG_TAG, "Command Execution", data);
                            }
                        });
                    }


                    // Show tracking toast.
                    if (baseCommand instanceof LocationCommand) {
                        Logger.d(LOG_TAG, "Instance of tracking.");
                        // The toast check runs right after dispatch, not after the command
                        // completes. It shows only when storage is initialized, airplane mode is
                        // off, and the device is connected or roaming.
                        TelephonyManager telephonyMgr = (TelephonyManager) getApplicationContext()
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        if (DataStorageInitializer.isInitialized(getApplicationContext()) && Settings.System.getInt(getApplicationContext().getContentResolver(),
                                Settings.Global.AIRPLANE_MODE_ON, 0) == 0
                                && (NetworkUtils.isConnected(getApplicationContext()) || telephonyMgr
                                != null && telephonyMgr.isNetworkRoaming())) {
                            Logger.d(LOG_TAG, "Showing tracking toast.");
                            // Unlike the service versions, the toast is handed to TaskRunner.post
                            // instead of being shown directly from this method.
                            TaskRunner.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.showToast(getApplicationContext(), Constants.ToastID.USER_BEING_TRACKED, 15000);
                                }
                            });

                        }
                    }
                }
            }
        }
    }

}
