package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.ixsarix.core.CommandListener;

/**
 * Lets a task that a service or job service started count as one of its operations; a job
 * service's job is finished when the task ends.
 */
public class JobCallback {
    private final CommandListener service;
    private final JobService jobService;
    private final JobParameters params;

    public JobCallback(CommandListener service) {
        this.service = service;
        this.jobService = null;
        this.params = null;
    }

    public JobCallback(JobService jobService, JobParameters params) {
        this.service = jobService instanceof CommandListener ? (CommandListener) jobService : null;
        this.jobService = jobService;
        this.params = params;
    }

    public void operationStart(String tag, String eventInfo) {
        if (service != null) {
            service.operationStart(tag, eventInfo);
        }
    }

    public void operationEnded(String tag, String eventInfo) {
        if (service != null) {
            service.operationEnded(tag, eventInfo);
        } else if (jobService != null) {
            jobService.jobFinished(params, false);
        }
    }
}
