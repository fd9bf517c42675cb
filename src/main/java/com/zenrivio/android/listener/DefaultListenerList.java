/*
 * Adding a listener that is already present does nothing. getListeners() returns a fresh
 * ArrayList, so callers can walk or change their copy while others add or remove.
 */
package com.zenrivio.android.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener list kept in a copy-on-write list.
 */
public class DefaultListenerList<T> implements ListenerList<T> {
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

    @Override
    public void add(T listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void remove(T listener) {
        listeners.remove(listener);
    }

    @Override
    public List<T> getListeners() {
        return new ArrayList<T>(listeners);
    }
}
