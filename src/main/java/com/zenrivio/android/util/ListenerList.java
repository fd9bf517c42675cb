package com.zenrivio.android.util;

import com.zenrivio.android.concurrent.SnapshotArrayList;

import java.util.List;

/**
 * Listeners, safe to add and remove while they are being told (each read is a snapshot).
 */
public class ListenerList<T> extends SnapshotArrayList<T> {
    public ListenerList() {
        super();
    }

    public ListenerList(int capacity) {
        super();
    }

    public List<T> getAll() {
        return getSnapshot();
    }

    public List<T> getListeners() {
        return getSnapshot();
    }

    public List<T> snapshot() {
        return getSnapshot();
    }
}
