/*
 * Runs as a startup task that checks whether a PIN gate is needed. When the stored data requires a
 * PIN and one has been set, it opens the ask-PIN main menu intent and finishes the current
 * activity. Otherwise the task reports completion with finishTask. While detached from an activity
 * it does neither.
 */
package com.ixsarix.fragments;

import android.app.Activity;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.pinmanager.PinManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

public class PINCheckTaskFragment extends TaskFragment
{
    @Override
    public void runTask()
    {
        Activity activity;
        activity = getActivity();
        if (activity != null) {
            if (DataStorage.getInstance(activity).isPinRequired() && PinManager.isPinSet()) {
                startActivity(IntentFactory.createIntent(activity, QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toString()));

                activity.finish();
            } else {
                finishTask();
            }
        }
    }

}
