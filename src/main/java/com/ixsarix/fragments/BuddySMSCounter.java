package com.ixsarix.fragments;

import java.util.Observable;

/**
 * How many buddy SMS messages were sent since the count was last reset; observers are told of
 * each change.
 */
public class BuddySMSCounter extends Observable {

    private static final BuddySMSCounter INSTANCE = new BuddySMSCounter();

    private int count;

    public static BuddySMSCounter getInstance() {
        return INSTANCE;
    }

    public synchronized int getCount() {
        return count;
    }

    public void reset() {
        synchronized (this) {
            count = 0;
        }
        setChanged();
        notifyObservers();
    }
}
