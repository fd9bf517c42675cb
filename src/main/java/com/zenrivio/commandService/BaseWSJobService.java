/*
 * Counts the operations a subclass's job starts and, when the count falls to zero, tells the
 * scheduler the job is done without asking for a reschedule. The command and dispatcher queues are
 * static, so they are shared by all instances of this class and its subclasses, and are separate
 * from BaseWSService's queues.
 */
package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.ixsarix.core.JobCallback;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A job service whose job finishes once every operation it started has ended.
 */
public abstract class BaseWSJobService extends JobService implements JobCallback {
    public static final String TAG = "BaseWSJobService";
    private final Object syncObject = new Object();
    private int nOperationCount = 0;
    protected static ConcurrentLinkedQueue<Command> mExecuteCommandQueue = new ConcurrentLinkedQueue<Command>();
    protected static ConcurrentLinkedQueue<CommandDispatcher> mSendCommandToServerSIQueue = new ConcurrentLinkedQueue<CommandDispatcher>();

    /**
     * @return true while work of the job goes on in the background
     */
    protected abstract boolean handleRequest(JobParameters params);

    @Override
    public boolean onStartJob(JobParameters params) {
        return handleRequest(params);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }

    @Override
    public void operationStart(String tag, String eventInfo) {
        synchronized (syncObject) {
            nOperationCount++;
            Logger.debug(tag, "Starting operation " + eventInfo + ". Total operations = " + nOperationCount);
        }
    }

    @Override
    public void operationEnded(String tag, String eventInfo, JobParameters params) {
        boolean finished;
        synchronized (syncObject) {
            nOperationCount--;
            Logger.debug(tag, "Ending operation " + eventInfo + ". Remaining operations = " + nOperationCount);
            // The count never stays negative; for example start, start, end leaves 1, and the next
            // end reaches 0 and finishes the job.
            finished = nOperationCount <= 0;
            if (finished) {
                nOperationCount = 0;
            }
        }
        // jobFinished is called outside the lock; an end reported without params only updates the
        // count.
        if (finished && null != params) {
            jobFinished(params, false);
        }
    }

    public static void addCommandToExecute(Command cmd) {
        mExecuteCommandQueue.add(cmd);
    }

    public static void registerServerInterfaceObject(CommandDispatcher si) {
        mSendCommandToServerSIQueue.add(si);
    }
}
