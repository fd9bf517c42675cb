/*
 * Starts the AppFramework on a BackgroundExecutor thread and marks the task finished once start
 * returns.
 */
package com.zenrivio.framework;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.fragment.toolkit.TaskFragment;

public class FrameworkCheckTask extends TaskFragment {

    @Override
    public void onStartTask() {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppFramework.getInstance(FrameworkCheckTask.this.getActivity()).start();

                // Runs on the background thread after start; if start throws, this call is not
                // reached.
                notifyFinished();
            }

        });
    }

}
