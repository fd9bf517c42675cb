package com.zenrivio.android.concurrent;

import java.util.List;

/**
 * A list that hands out copies to iterate while others add and remove.
 */
public interface SnapshotList<E> extends List<E> {
    List<E> getSnapshot();
}
