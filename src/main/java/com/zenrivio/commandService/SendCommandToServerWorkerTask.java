/*
 * Runs a dispatcher's send on the calling thread for a worker, then ends the worker's operation
 * with the work data it was given.
 */
package com.zenrivio.commandService;

import android.content.Context;

import androidx.work.Data;

import com.ixsarix.core.OperationListener;

/**
 * Sends one dispatcher's commands for a worker, then ends the operation it stands for.
 */
public class SendCommandToServerWorkerTask {
    private final CommandDispatcher mDispatcher;
    private final OperationListener mListener;
    private final Data mData;

    public SendCommandToServerWorkerTask(CommandDispatcher dispatcher, Context context, OperationListener listener, Data data) {
        mDispatcher = dispatcher;
        mListener = listener;
        mData = data;
    }

    public void send() {
        try {
            mDispatcher.send();
        } finally {
            // This is in finally, so the operation ends even if send throws a runtime exception.
            mListener.operationEnded("SendCommandToServerWorkerTask", "send cmds to server", mData);
        }
    }
}
