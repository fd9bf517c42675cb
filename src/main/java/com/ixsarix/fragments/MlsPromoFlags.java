package com.ixsarix.fragments;

/**
 * The promotion's flags kept for the running process: whether the activation page was opened and
 * the promotion waits on the user.
 */
public final class MlsPromoFlags {
    private static final MlsPromoFlags INSTANCE = new MlsPromoFlags();

    private volatile boolean promoPending;

    private MlsPromoFlags() {
    }

    public static MlsPromoFlags getInstance() {
        return INSTANCE;
    }

    public void setPromoPending(boolean pending) {
        promoPending = pending;
    }
}
