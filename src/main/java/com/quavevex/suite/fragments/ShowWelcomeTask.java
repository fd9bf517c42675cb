/*
 * A startup task that opens the quick-tour screen and closes the current activity once the
 * out-of-box flow is done. If the flow is not done, or if the launch throws, it only signals that
 * it has finished.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

public class ShowWelcomeTask extends TaskFragment{
    private static final String TAG = "ShowWelcomeTask";

    @Override
    public void execute() {
        Activity activity = getActivity();
        if (activity != null && SettingsStore.getInstance(activity).isOobeDone()) {
            try {
                Logger.debug(TAG, " show welcome screen after oobe ");
                Intent intent = QuaveVexIntents.SHOW_QUICKTOUR.getIntentObj(activity);
                startActivity(intent);
                activity.finish();
                // On success the method returns here without calling notifyFinished.
                return;
            } catch (Exception ex) {
                Logger.error(TAG, "execute()", ex);
            }
        }

        notifyFinished();
    }
}
