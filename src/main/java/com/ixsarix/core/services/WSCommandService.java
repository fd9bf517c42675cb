package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.CommandListener;
import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.core.SubscriptionCheck;
import com.ixsarix.core.UserUpdateCheck;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Started-service version of command handling, where the Intent action picks the branch. onBind
 * returns null, so clients cannot bind to it.
 */
public class WSCommandService extends BaseWSService implements CommandListener {

    private static String LOG_TAG = "CommandService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void handleRequest(Intent intent) {
        QuaveVexIntents action = QuaveVexIntents.getIntent(intent.getAction());
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "intent = " + QuaveVexIntents.getIntent(intent
                    .getAction()));
        }
        switch (action) {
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
                    runCommands(new Command[] { locCommand });
                }
                operationEnded(LOG_TAG, "Location");
                break;
            case HANDLE_NEW_REQ:
                operationStart(LOG_TAG, "handle new req");
                // n is 1 when the Intent carries no count. Only as many commands as the queue
                // holds are taken: with n = 3 and one queued command, slots 1 and 2 stay null and
                // runCommands skips them.
                int n = intent.getIntExtra(
                        QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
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
                runCommands(commands);
                operationEnded(LOG_TAG, "HANDLE_NEW_REQ");
                break;
            case ACTION_USER_UPDATE:
                // The wake lock is taken before the check starts. This branch does not call
                // operationEnded; the check is given this service as its CommandListener.
                acquireWakeLock(getApplicationContext());
                operationStart(LOG_TAG, "user update");
                new UserUpdateCheck(DataStorage.getInstance(this), getApplicationContext(),
                        this).start();
                break;
            case CHECK_SUBSCRIPTION:
                // Same pattern as the user update: wake lock first, then the check is started with
                // this service as its listener and no operationEnded here.
                acquireWakeLock(getApplicationContext());
                operationStart(LOG_TAG, "check sub");
                SubscriptionCheck subSvCheck = new SubscriptionCheck(
                        DataStorage.getInstance(this), getApplicationContext(),
                        this);
                subSvCheck.start();
                break;
            case START_HEART_BEAT:
                operationStart(LOG_TAG, "Heart beat");
                boolean hb = DataStorage.getInstance(this).isActivated();
                // With legacy activation support, a legacy activation also enables the heart beat
                if (ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT)) {
                    hb = hb || DataStorage.getInstance(this).isLegacyActivated();
                }
                if (hb) {
                    // A missing "Force Heart Beat" extra leaves forceCall false.
                    boolean isRemoved = intent.getBooleanExtra("Force Heart Beat", false);
                    HeartBeatTask hbTask = new HeartBeatTask(getApplicationContext());
                    hbTask.forceCall = isRemoved;
                    hbTask.start();
                }
                operationEnded(LOG_TAG, "Heart beat");
                break;
        }
    }

    public void runCommands(final Command[] commands) {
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
                        operationEnded(LOG_TAG, "Command Execution");
                    } else {
                        BackgroundExecutor.execute(new TraceableRunnable("Command", "execute") {
                            @Override
                            public void run() {
                                operationStart(LOG_TAG, "runIncomingCommands");
                                baseCommand.executeCommand();
                                operationEnded(LOG_TAG, "Command Execution");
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
}
