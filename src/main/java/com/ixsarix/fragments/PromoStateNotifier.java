package com.ixsarix.fragments;

import java.util.Observable;

/**
 * Whether the MLS promotion is to be hidden: observers get the flag (a Boolean, true to hide) on
 * each change and on refresh.
 */
public class PromoStateNotifier extends Observable {

    private static final PromoStateNotifier INSTANCE = new PromoStateNotifier();

    private boolean hidden = true;

    public static PromoStateNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyHiddenState(boolean hidden) {
        synchronized (this) {
            this.hidden = hidden;
        }
        refresh();
    }

    /** Tells the observers the current flag again. */
    public void refresh() {
        boolean current;
        synchronized (this) {
            current = hidden;
        }
        setChanged();
        notifyObservers(current);
    }
}
