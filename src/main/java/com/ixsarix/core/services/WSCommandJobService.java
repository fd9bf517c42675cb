package com.ixsarix.core.services;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.BaseWSJobService;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * JobScheduler counterpart of WSCommandService. The job id selects a QuaveVexJob, and the
 * location, queued-command and heart beat branches read their values from the job extras instead
 * of an Intent.
 */
public class WSCommandJobService extends BaseWSJobService {

    private static String LOG_TAG = "CommandService";

    @Override
    protected boolean handleRequest(JobParameters params) {

        QuaveVexJob intent = QuaveVexJob.getJobById(params.getJobId());
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "MMSCOMMAND "
                    + "intent = " + QuaveVexJob.getJobById(params.getJobId()).name()+params.getJobId());
        }
        switch (intent) {
            case GET_LOCATION:
                operationStart(LOG_TAG, "get location");
                Command locCommand = null;
                try {
                    locCommand = CommandParser.parse(
                            getApplicationContext(), DataStorage
                                    .getInstance(this).getLocationCommand(), "");
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Error in parsing location command", e);
                }
                if(locCommand != null){
                    runCommands(new Command[] { locCommand }, params);
                }
                operationEnded(LOG_TAG, "Location", params);
                break;
            case HANDLE_NEW_REQ:
                operationStart(LOG_TAG, "handle new req");
                PersistableBundle data = params.getExtras();
                // n is 1 when the extras carry no count. Only as many commands as the queue holds
                // are taken: with n = 3 and one queued command, slots 1 and 2 stay null and
                // runCommands skips them.
                int n = data.getInt(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
                Command[] commands = new Command[n];
                int i = 0;
                while (n != 0) {
                    // Each emptiness check and removal happens under the queue's monitor, so
                    // another thread cannot drain it between the two.
                    synchronized (mExecuteCommandQueue) {
                        if (!mExecuteCommandQueue.isEmpty()) {
                            commands[i++] = mExecuteCommandQueue.remove();
                        }
                    }
                    n--;
                }
                runCommands(commands, params);
                operationEnded(LOG_TAG, "HANDLE_NEW_REQ", params);
                break;
            case ACTION_USER_UPDATE:
                operationStart(LOG_TAG, "user update");
                break;
            case CHECK_SUBSCRIPTION:
                operationStart(LOG_TAG, "check sub");
                break;
            case START_HEART_BEAT:
                operationStart(LOG_TAG, "Heart beat");
                boolean hb = DataStorage.getInstance(this).isActivated();
                // With legacy activation support, a legacy activation also enables the heart beat
                if (ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT)) {
                    hb = hb || DataStorage.getInstance(this).isLegacyActivated();
                }
                if (hb) {
                    PersistableBundle heartBeatStarted = params.getExtras();
                    // A missing "Force Heart Beat" extra leaves forceCall false.
                    boolean isRemoved = heartBeatStarted.getBoolean("Force Heart Beat", false);
                    HeartBeatTask hbTask = new HeartBeatTask(getApplicationContext());
                    hbTask.forceCall = isRemoved;
                    hbTask.start();
                }
                operationEnded(LOG_TAG, "Heart beat", params);
                break;
        }
        return true;
    }

    public void runCommands(final Command[] commands, JobParameters params) {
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
                        operationEnded(LOG_TAG, "Command Execution", params);
                    } else {
                        BackgroundExecutor.execute(new TraceableRunnable("Command", "execute") {
                            @Override
                            public void run() {
                                operationStart(LOG_TAG, "runIncomingCommands");
                                baseCommand.executeCommand();
                                operationEnded(LOG_TAG, "Command Execution", params);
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
                        if (DataStorageInitializer.isInitialized(this) && Settings.System.getInt(getContentResolver(),
                                Settings.Global.AIRPLANE_MODE_ON, 0) == 0
                                && (NetworkUtils.isConnected(getApplicationContext()) || telephonyMgr
                                != null && telephonyMgr.isNetworkRoaming())) {
                            Logger.d(LOG_TAG, "Showing tracking toast.");
                            DialogUtils.showToast(this, Constants.ToastID.USER_BEING_TRACKED, 15000);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells JobScheduler not to reschedule this job once it is stopped.
        return false;
    }
}
