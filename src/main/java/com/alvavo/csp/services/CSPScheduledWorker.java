/*
 * Does the same dispatch as CSPScheduledJobService but as a WorkManager worker. The job id is read
 * from the input data key "JOB_ID", and only the CSP_GETAPPINFO id triggers
 * CSPUtility.invokeGetAppInfo; every other id ends in success with no work done.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.util.Log;

import androidx.work.WorkerParameters;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSWorker;
import com.ixsarix.utils.QuaveVexJob;

public class CSPScheduledWorker extends BaseWSWorker {
    private static final String TAG = CSPScheduledWorker.class.getSimpleName();

    public CSPScheduledWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.CSP_GETAPPINFO.name() + QuaveVexJob.CSP_GETAPPINFO.getId());
        // A missing "JOB_ID" key yields -1, so unless that equals the CSP_GETAPPINFO id, nothing
        // runs and the worker still reports success.
        int workId = getInputData().getInt("JOB_ID", -1);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "WorkID = " + workId);
        }

        try {
            if (workId == QuaveVexJob.CSP_GETAPPINFO.getId()) {
                initiateGetAppInfoTask(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the task becomes Result.failure(), which WorkManager treats as
            // final and does not retry, unlike Result.retry().
            return Result.failure();
        }
        return Result.success();
    }

    private static void initiateGetAppInfoTask(Context context) {
        Logger.info(TAG, "Starting getAppInfo");
        CSPUtility.invokeGetAppInfo(context);
    }
}
