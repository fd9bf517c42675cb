/*
 * A CopyOnWriteArrayList that also serves SnapshotList by copying its current contents into a
 * plain ArrayList.
 */
package com.zenrivio.android.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotArrayList<E> extends CopyOnWriteArrayList<E> implements SnapshotList<E> {
    public SnapshotArrayList() {
        super();
    }

    public SnapshotArrayList(int capacity) {
        // The capacity is ignored.
        super();
    }

    public SnapshotArrayList(Collection<? extends E> items) {
        super(items);
    }

    @Override
    public List<E> getSnapshot() {
        // Changes to the returned list do not reach this one.
        return new ArrayList<E>(this);
    }
}
