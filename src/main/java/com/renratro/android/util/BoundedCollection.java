package com.renratro.android.util;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

/**
 * A collection of at most a given number of elements, kept in the order they were added: the
 * backing collection decides what may be added (a set refuses duplicates), and once the bound is
 * passed the oldest element is dropped.
 */
public class BoundedCollection<T> extends AbstractCollection<T>
{
    private final Collection<T> backing;
    private final int maxSize;
    private final Deque<T> order = new ArrayDeque<T>();

    public BoundedCollection(Collection<T> backing, int maxSize)
    {
        this.backing = backing;
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(T element)
    {
        if (!backing.add(element))
        {
            return false;
        }
        order.addLast(element);
        while (order.size() > maxSize)
        {
            backing.remove(order.removeFirst());
        }
        return true;
    }

    @Override
    public Iterator<T> iterator()
    {
        final Iterator<T> it = order.iterator();
        return new Iterator<T>()
        {
            private T last;

            public boolean hasNext()
            {
                return it.hasNext();
            }

            public T next()
            {
                return last = it.next();
            }

            public void remove()
            {
                it.remove();
                backing.remove(last);
            }
        };
    }

    @Override
    public int size()
    {
        return order.size();
    }
}
