package com.zenrivio.commandService;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.ixsarix.core.OperationListener;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Counts in-flight operations under syncObject. Every operationStart needs a matching
 * operationEnded for the count to get back to zero.
 */
public abstract class BaseWSWorker extends Worker implements OperationListener {
    public static final String TAG = "BaseWSWorker";
    Object syncObject = new Object();
    private int nOperationCount = 0;
    protected volatile boolean mbNewServiceReq = false;
    /**
     * Static, so both queues are shared by all instances of every subclass.
     */
    protected static ConcurrentLinkedQueue<Command> mExecuteCommandQueue = new ConcurrentLinkedQueue<>();
    protected static ConcurrentLinkedQueue<CommandDispatcher> mSendCommandToServerSIQueue = new ConcurrentLinkedQueue<>();

    public BaseWSWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void operationStart(String TAG, String eventInfo) {
        operationStart(TAG, eventInfo, 1);
    }

    /**
     * requestCount lets one call account for several operations. For example, 3 adds 3 and then
     * needs three operationEnded calls.
     */
    public void operationStart(String TAG, String eventInfo, int requestCount) {
        synchronized (syncObject) {
            nOperationCount += requestCount;

            if (Logger.isLoggable("BaseWSWorker", Log.DEBUG)) {
                Logger.debug(TAG, "Starting Operations " + eventInfo + " " + requestCount + ". Total Operations = " + nOperationCount);
            }
        }
    }

    @Override
    public void operationEnded(String TAG, String eventInfo, Data Data) {
        synchronized (syncObject) {
            nOperationCount--;

            if (Logger.isLoggable("BaseWSWorker", Log.DEBUG)) {
                Logger.debug(TAG, "Ending Operation " + eventInfo + ". Remaining Operations = " + nOperationCount);
                // A negative count is reported only when debug logging is on.
                if (nOperationCount < 0) {
                    Logger.debug(TAG, "nOperationCount = " + nOperationCount + "Something wrong !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            }
        }

        checkForStopConditionAndStop(TAG, Data);
    }

    /**
     * Acts only at a count of exactly zero. mbNewServiceReq decides which of the two messages is
     * logged.
     */
    protected void checkForStopConditionAndStop(String TAG, Data Data) {
        synchronized (syncObject) {
            if (nOperationCount == 0) {
                if (!mbNewServiceReq) {
                    Logger.debug(TAG, "Stopping Work after all Operations ended");
                } else {
                    Logger.debug(TAG, "NOT STOPPING Work. New Work Operation req has come in!");
                }

            }
        }
    }

    public static void addCommandToExecute(Command cmd) {
        mExecuteCommandQueue.add(cmd);
    }

    public static void registerServerInterfaceObject(CommandDispatcher si) {

        mSendCommandToServerSIQueue.add(si);
    }
}
