package com.zenrivio.verizon.models;

/**
 * The server's answer to the grace-period tracker.
 */
public class GracePeriodTrackerResponse {

    private final boolean success;

    public GracePeriodTrackerResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
