/*
 * Runs the message functionality check on a background executor and then reports the task
 * finished. notifyFinished is still called when the fragment has no activity and the check is
 * skipped, so a detached fragment still completes its task.
 */
package com.zenrivio.vsmandroid;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;

public class MessageFunctionalityCheckTaskFragment extends TaskFragment {
    @Override
    public void runTask() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    // The activity serves as the context for the checker's shared instance.
                    MessageFunctionalityChecker
                            .getInstance(activity)
                            .check();
                }

                notifyFinished();
            }
        });
    }
}
