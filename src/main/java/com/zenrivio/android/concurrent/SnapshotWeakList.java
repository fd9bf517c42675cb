/*
 * Every method locks the list; elements are compared by identity and held through weak references,
 * and remove and getSnapshot drop references whose element has been collected.
 */
package com.zenrivio.android.concurrent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds its elements weakly; getSnapshot returns the ones still alive.
 */
public class SnapshotWeakList<E> {
    private final List<WeakReference<E>> mItems = new ArrayList<WeakReference<E>>();

    public synchronized void add(E item) {
        // Identity, not equals, decides duplicates, so two equal but distinct objects are both
        // kept.
        if (!contains(item)) {
            mItems.add(new WeakReference<E>(item));
        }
    }

    public synchronized void remove(E item) {
        Iterator<WeakReference<E>> it = mItems.iterator();
        while (it.hasNext()) {
            E e = it.next().get();
            if (null == e || e == item) {
                it.remove();
            }
        }
    }

    public synchronized boolean contains(E item) {
        for (WeakReference<E> ref : mItems) {
            // contains(null) is true while a collected reference remains.
            if (ref.get() == item) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<E> getSnapshot() {
        // The snapshot is a new list in the order of addition.
        List<E> list = new ArrayList<E>(mItems.size());
        Iterator<WeakReference<E>> it = mItems.iterator();
        while (it.hasNext()) {
            E e = it.next().get();
            if (null == e) {
                it.remove();
            } else {
                list.add(e);
            }
        }
        return list;
    }
}
