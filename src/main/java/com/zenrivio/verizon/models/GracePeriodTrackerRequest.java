package com.zenrivio.verizon.models;

/**
 * What the grace-period tracker tells the server: whether the upgrade EULA was accepted, and the
 * upgrade status.
 */
public class GracePeriodTrackerRequest {

    private final boolean eulaAccepted;
    private final String upgradeStatus;

    public GracePeriodTrackerRequest(boolean eulaAccepted, String upgradeStatus) {
        this.eulaAccepted = eulaAccepted;
        this.upgradeStatus = upgradeStatus;
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public String getUpgradeStatus() {
        return upgradeStatus;
    }
}
