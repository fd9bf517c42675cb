/*
 * Runs as a scheduled Android job and, when the job id matches QuaveVexJob.CSP_GETAPPINFO, starts
 * the app-info task through CSPUtility.invokeGetAppInfo. handleRequest returns false for every job
 * id, and onStopJob returning false tells the JobScheduler not to reschedule the job when the
 * system stops it.
 */
package com.alvavo.csp.services;

import android.app.job.JobParameters;
import android.content.Context;
import android.util.Log;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSJobService;
import com.ixsarix.utils.QuaveVexJob;

public class CSPScheduledJobService extends BaseWSJobService {
    private static final String TAG = CSPScheduledJobService.class.getSimpleName();

    @Override
    protected boolean handleRequest(JobParameters jobParmas) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.CSP_GETAPPINFO.name() + QuaveVexJob.CSP_GETAPPINFO.getId());
        }
        // The id given when the job was scheduled selects the task; any other id falls through and
        // nothing runs.
        int workId = jobParmas.getJobId();

        if (workId == QuaveVexJob.CSP_GETAPPINFO.getId()) {
            initiateGetAppInfoTask(getApplicationContext());
        }
        return false;
    }

    private static void initiateGetAppInfoTask(Context context) {
        Logger.info(TAG, "Starting getAppInfo");
        CSPUtility.invokeGetAppInfo(context);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
