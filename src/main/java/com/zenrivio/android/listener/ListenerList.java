package com.zenrivio.android.listener;

import java.util.List;

/**
 * Listeners that can be added and removed while they are being told something.
 */
public interface ListenerList<T> {
    void add(T listener);

    void remove(T listener);

    /** A copy, safe to walk while listeners change. */
    List<T> getListeners();
}
