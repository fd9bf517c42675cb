/*
 * Starts ad loading in the background when the task runs. runTask hands two jobs to
 * BackgroundExecutor with the application context: one calls AdPreloader.preload, and the other
 * polls AdHelper.isAdReady up to three times, waiting two seconds after each failed check, and
 * calls AdHelper.preloadAds once ads are ready. notifyFinished sits in the finally block, so the
 * task reports completion right after scheduling, before either job ends, and also when scheduling
 * throws.
 */
package com.zenrivio.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.component.AdHelper;
import com.zenrivio.component.AdPreloader;
import com.zenrivio.fragment.toolkit.TaskFragment;

public class MonetizationInitTaskFragment extends TaskFragment {
    @Override
    public void runTask() {

        try {
            Activity activity = getActivity();
            if (activity != null) {
                // The jobs capture only the application context, not the Activity.
                final Context appContext = activity.getApplicationContext();

                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        new AdPreloader(appContext).preload();
                    }
                });

                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If ads are ready on the first check, it preloads, logs "retry 1" and
                        // stops; if they are never ready, it makes three checks over about six
                        // seconds and never preloads.
                        int retry = 0;
                        while (retry < 3) {
                            if (AdHelper.isAdReady()) {
                                AdHelper.preloadAds(appContext);
                                Logger.info("MonetizationInitTaskFragment", "Preload ads...retry " + (retry + 1));
                                break;
                            } else {
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception ignore) {
                                    // An interrupted or failed sleep is only logged, and the loop
                                    // still counts that attempt and moves on.
                                    Logger.info("MonetizationInitTaskFragment", "sleep 2 seconds exception");
                                }
                            }
                            retry++;
                        }
                    }
                });
            }
        } catch (Exception e) {
            if (Logger.isLoggable("MonetizationInitTaskFragment", Log.DEBUG)) {
                Logger.info("MonetizationInitTaskFragment", "Encountered exception while executing task.");
            }
        } finally {
            notifyFinished();
        }
    }
}
