package com.zenrivio.commandService;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.ixsarix.core.OperationListener;
import com.ixsarix.utils.QuaveVexJob;

import java.util.NoSuchElementException;

public class ServerCommandWorker extends BaseWSWorker {
    private static final String logTag = ServerCommandWorker.class.getSimpleName();

    public ServerCommandWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        final Data inputData = getInputData();
        // -1 when the input data has no JOB_ID.
        int jobId = inputData.getInt("JOB_ID", -1);
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "MMSCOMMAND " + QuaveVexJob.getJobById(jobId).name() + jobId);
        }
        try {
            switch (QuaveVexJob.getJobById(jobId)) {
                case SEND_CMDS_TO_SERVER: {
                    final Context context = this.getApplicationContext();
                    final ServerCommandWorker worker = this;
                    // doWork returns right after scheduling this, so the sends keep running after
                    // the result is handed back.
                    BackgroundExecutor.execute(new TraceableRunnable("Command",
                            "launch send") {

                        @Override
                        public void run() {
                            // isEmpty and remove are separate steps, so another drainer can empty
                            // the queue in between. NoSuchElementException stops the loop, and
                            // other failures skip to the next dispatcher.
                            while (!mSendCommandToServerSIQueue.isEmpty()) {
                                try {
                                    operationStart(logTag, "send cmds to server");
                                    // Each send gets inputData, so the task sees the same job
                                    // parameters as this worker.
                                    new SendCommandToServerWorkerTask(mSendCommandToServerSIQueue.remove(), context, (OperationListener) worker, inputData).send();
                                } catch (Exception exception) {
                                    Logger.error(logTag,
                                            "Exception thrown in creating SendCommandToServerThread", exception);
                                    if (exception instanceof NoSuchElementException) {
                                        break;
                                    }
                                }
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success();
    }

}
