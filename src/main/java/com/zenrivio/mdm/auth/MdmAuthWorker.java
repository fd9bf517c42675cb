/*
 * Runs the same blacklist update as a WorkManager worker. doWork reads the job id, hands the
 * update to a background executor and, once the update succeeds, cancels that job through the
 * scheduler helper.
 */
package com.zenrivio.mdm.auth;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.mdmconnectionmanager.resources.R;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.utils.QuaveVexJob;

public class MdmAuthWorker extends BaseWSWorker {

    private static final String logTag = MdmAuthWorker.class.getSimpleName();

    public MdmAuthWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // -1 when the input carries no job id; that value is still passed to the job lookup and to
        // cancel.
        final int jobId = getInputData().getInt("JOB_ID", -1);
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "MMSCOMMAND " + QuaveVexJob.getJobById(jobId).name() + jobId);
        try {
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Logger.info(logTag, "MDM auth service start to update");
                        BlacklistUpdater updater = BlacklistUpdater.forRawResource(
                                getApplicationContext(), R.raw.vkblacklist);
                        updater.update();
                        Logger.info(logTag, "MDM auth service stop");
                        // Skipped when update throws, so the job stays scheduled.
                        JobScheduler2.cancel(getApplicationContext(), jobId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
        // Returned as soon as the task is submitted, before the update finishes; failure is
        // reported only if submission itself throws.
        return ListenableWorker.Result.success();
    }

}
