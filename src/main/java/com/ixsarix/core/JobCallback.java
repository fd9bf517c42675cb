package com.ixsarix.core;

import android.app.job.JobParameters;

/**
 * A job service counting the operations of its job; the job finishes when the last one ends.
 */
public interface JobCallback {
    void operationStart(String tag, String eventInfo);

    void operationEnded(String tag, String eventInfo, JobParameters params);
}
