// Stand-in for Play Core's update manager: the store offers no update unless a test sets one (setAvailability); an update flow completes the download at once.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static int availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static int installStatus = InstallStatus.UNKNOWN;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<InstallStateUpdatedListener>();

    /** What the store answers from now on. */
    public static void setAvailability(int updateAvailability) {
        availability = updateAvailability;
        installStatus = InstallStatus.UNKNOWN;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<AppUpdateInfo>(new AppUpdateInfo(availability, installStatus));
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode)
            throws android.content.IntentSender.SendIntentException {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            return false;
        }
        // The type is ignored and no store screen appears, unlike Play Core, which opens its
        // update screen over the activity.
        installStatus = InstallStatus.DOWNLOADED;
        for (InstallStateUpdatedListener listener : new ArrayList<InstallStateUpdatedListener>(listeners)) {
            listener.onStateUpdate(new InstallState(installStatus));
        }
        return true;
    }

    public Task<Void> completeUpdate() {
        // Play Core installs the update and restarts the app here; this stub only records it as
        // installed.
        availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        installStatus = InstallStatus.INSTALLED;
        for (InstallStateUpdatedListener listener : new ArrayList<InstallStateUpdatedListener>(listeners)) {
            listener.onStateUpdate(new InstallState(installStatus));
        }
        return new Task<Void>(null);
    }
}
