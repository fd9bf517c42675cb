package com.zenrivio.android.concurrent;

/**
 * A snapshot list kept in its elements' natural order: add puts each one before the first that
 * sorts after it.
 */
public class SnapshotSortedList<E extends Comparable<? super E>> extends SnapshotArrayList<E> {
    @Override
    public synchronized boolean add(E item) {
        int i = 0;
        while (i < size() && get(i).compareTo(item) <= 0) {
            i++;
        }
        super.add(i, item);
        return true;
    }
}
