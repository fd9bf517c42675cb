package com.zenrivio.activation.fragments;

import java.util.Observable;
import java.util.Observer;

/**
 * The one banner slot that the activation banners share: a banner that wants to show requests it
 * and it is taken; a banner that goes away releases it and the registered banners are told, so
 * they look again.
 */
public final class BannerSlotManager {

    private static final BannerSlotManager sInstance = new BannerSlotManager();

    private final Observable mObservable = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    private boolean mTaken;

    private BannerSlotManager() {
    }

    public static BannerSlotManager getInstance() {
        return sInstance;
    }

    public void register(Observer observer) {
        mObservable.addObserver(observer);
    }

    public void unregister(Observer observer) {
        mObservable.deleteObserver(observer);
    }

    public synchronized void requestSlot() {
        mTaken = true;
    }

    public synchronized boolean isSlotTaken() {
        return mTaken;
    }

    public void releaseSlot() {
        synchronized (this) {
            mTaken = false;
        }
        mObservable.notifyObservers(null);
    }
}
