package com.zenrivio.activation.fragments;

import java.util.Observable;

/**
 * Whether the renewal-succeeded banner is to be shown; its observers hear each change.
 */
public final class RenewalState extends Observable {

    private static final RenewalState sInstance = new RenewalState();

    private boolean mBannerVisible;

    private RenewalState() {
    }

    public static RenewalState getInstance() {
        return sInstance;
    }

    public synchronized boolean isBannerVisible() {
        return mBannerVisible;
    }

    public void setBannerVisible(boolean visible) {
        synchronized (this) {
            if (mBannerVisible == visible) {
                return;
            }
            mBannerVisible = visible;
            setChanged();
        }
        notifyObservers(visible);
    }
}
