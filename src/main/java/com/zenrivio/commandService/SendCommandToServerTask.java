/*
 * Runs a dispatcher's send on the calling thread and then ends the operation, whatever happened
 * during the send. Which constructor built the task decides whether the service listener or the
 * job callback hears the end.
 */
package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.content.Context;

import com.ixsarix.core.CommandListener;
import com.ixsarix.core.JobCallback;

/**
 * Sends one dispatcher's commands for a service or job, then ends the operation it stands for.
 */
public class SendCommandToServerTask {
    private final CommandDispatcher mDispatcher;
    private final CommandListener mServiceListener;
    private final JobCallback mJobCallback;
    private final JobParameters mParams;

    public SendCommandToServerTask(CommandDispatcher dispatcher, Context context, CommandListener listener) {
        mDispatcher = dispatcher;
        mServiceListener = listener;
        mJobCallback = null;
        mParams = null;
    }

    public SendCommandToServerTask(CommandDispatcher dispatcher, Context context, JobCallback callback, JobParameters params) {
        mDispatcher = dispatcher;
        mServiceListener = null;
        mJobCallback = callback;
        mParams = params;
    }

    public void send() {
        try {
            mDispatcher.send();
        } finally {
            // The end is reported in finally, so the operation closes even when send throws. The
            // outcome of the send itself reaches only the dispatcher's own listeners.
            if (null != mServiceListener) {
                mServiceListener.operationEnded("SendCommandToServerTask", "send cmds to server");
            } else {
                mJobCallback.operationEnded("SendCommandToServerTask", "send cmds to server", mParams);
            }
        }
    }
}
