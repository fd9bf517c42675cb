package com.zenrivio.csp.common.api;

/**
 * The state a connection reports to its callbacks: 0 is connected.
 */
public class CSPConnectionResponse {
    private final Integer mStatus;

    public CSPConnectionResponse(int status) {
        mStatus = status;
    }

    public Integer getStatus() {
        return mStatus;
    }
}
