// Stand-in for Play Core's update info.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
    private final int availability;
    private final int installStatus;

    public AppUpdateInfo(int availability, int installStatus) {
        this.availability = availability;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return availability;
    }

    public int installStatus() {
        return installStatus;
    }

    public boolean isUpdateTypeAllowed(int type) {
        // True for both types even when no update is offered, unlike Play Core.
        return type == AppUpdateType.FLEXIBLE || type == AppUpdateType.IMMEDIATE;
    }
}
