/*
 * Runs as a task fragment: it prepares analytics reporting on the calling thread, then initializes
 * ReportFactory on a background worker. It calls finishTask at once, without waiting for that
 * initialization.
 */
package com.quavevex.suite.fragments;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.StateManager;

public class AnalyticsReportingInitializerTask extends TaskFragment {
    @Override
    public void execute() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            StateManager.getInstance(activity).prepareAnalyticsReporting();
            BackgroundWorker.submit(new Runnable() {
                @Override
                public void run() {
                    // The activity is read again because the fragment may have detached before the
                    // worker runs; initialization is skipped in that case.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ReportFactory.initialize(activity);
                    }
                }
            });
        }

        // Reached even when no activity was attached, so the task always finishes.
        finishTask();
    }
}
