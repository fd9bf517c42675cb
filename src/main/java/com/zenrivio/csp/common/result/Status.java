package com.zenrivio.csp.common.result;

/**
 * Outcome of one CSP call: the HTTP status of the service's answer, or -1 when none came.
 */
public class Status {
    private final int mCode;

    public Status(int code) {
        mCode = code;
    }

    public int getStatusCode() {
        return mCode;
    }

    public boolean isSuccess() {
        return mCode == 200;
    }
}
