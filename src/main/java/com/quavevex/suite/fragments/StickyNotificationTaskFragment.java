/*
 * A startup task that may start the sticky notification service in the foreground and then reports
 * itself finished whether or not it started anything.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.notificationtray.StickyNotificationHelper;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

public class StickyNotificationTaskFragment  extends TaskFragment {

    @Override
    public void execute() {
        startStickyService();
        // This runs after the start attempt on every path, so the task completes even when no
        // service was started.
        notifyFinished();
    }

    // Starts the sticky notification service when its notification is not showing yet.
    private void startStickyService() {
        // getActivity() must be non-null here, and the setting is read through the application
        // context.
        boolean isStickyEnable = SettingsStore.getInstance(getActivity().getApplicationContext())
                .isStickyNotificationEnabled();
        // The service starts only on API 26 or later, where startForegroundService exists. The
        // "sticky" notification must be enabled but not yet showing under stcky_ntf_id, the user
        // setting must be on, and isMipsServiceAvailable must be false; the checks stop at the
        // first false one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isStickyNotificationShown()
                && !(StickyNotificationHelper.isShown(getActivity(),
                getResources().getInteger(R.integer.stcky_ntf_id)))
                && isStickyEnable && !CommonPhoneUtils.isMipsServiceAvailable((Context) getActivity())) {
            Intent stickyServiceIntent =
                    IntentFactory.create(getActivity(),
                            "com.zenrivio.system.broadcast.listener");
            getActivity().startForegroundService(stickyServiceIntent);
        }
    }

    private boolean isStickyNotificationShown() {
        return StickyNotificationHelper.isEnabled(getActivity(), "sticky");
    }
}
