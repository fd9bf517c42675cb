/*
 * Performs a one-time setup of three settings flags derived from the sync setting, then reports
 * the task as finished. A flag in ConfigManager records that the setup has run, so later runs go
 * straight to notifyFinished.
 */
package com.zenrivio.fragments;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;

public class InitialiseVerizonFlowFragment extends TaskFragment {

    private static final String TAG = InitialiseVerizonFlowFragment.class.getSimpleName();

    @Override
    public void runTask() {
        ConfigManager configManager = ConfigManager.getInstance(getActivity());
        if (!configManager.isVerizonFlowInitialised()) {
            // All three flags are the inverse of isVzSync; for example, isVzSync true sets
            // change-MDN, account-info sync and subscription-info display all to false.
            boolean isVZSync = configManager.isVzSync();

            boolean syncAccountInfoEnable = !isVZSync;
            boolean showVerizonWirelessSubscriptionInfo = !isVZSync;
            boolean isChangeMDNEnable = !isVZSync;

            Logger.debug(TAG, "VZT - isChangeMDNEnable: "+ isChangeMDNEnable + " - syncAccountInfoEnable: " + syncAccountInfoEnable + " - showVerizonWirelessSubscriptionInfo: " + showVerizonWirelessSubscriptionInfo);

            configManager.setChangeMdnEnabled(isChangeMDNEnable);
            configManager.setSyncAccountInfoEnabled(syncAccountInfoEnable);
            configManager.setShowVerizonWirelessSubscriptionInfo(showVerizonWirelessSubscriptionInfo);
            // Written after the three flags so later runs skip recomputing them.
            configManager.setVerizonFlowInitialised(true);
        }
        // Reached on both paths, so the task finishes whether or not setup was needed.
        notifyFinished();
    }
}
