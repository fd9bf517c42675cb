// Stand-in for the queries of the shrunk query library the message packager names (not on Maven Central under this name): select, list, order by a key, aggregate.
package org.a.a.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class c
{
    /** Each item mapped by the function. */
    public static <I, O> Iterable<O> a(Iterable<I> items, a_2.a_3<I, O> select)
    {
        List<O> result = new ArrayList<O>();
        for (I item : items)
        {
            result.add(select.apply(item));
        }
        return result;
    }

    /** The items in a list. */
    public static <T> List<T> a(Iterable<T> items)
    {
        List<T> result = new ArrayList<T>();
        for (T item : items)
        {
            result.add(item);
        }
        return result;
    }

    /** The items in the order of their keys (a stable sort). */
    public static <T, K extends Comparable<K>> Iterable<T> b(Iterable<T> items, final a_2.a_3<T, K> key)
    {
        List<T> result = a(items);
        Collections.sort(result, new Comparator<T>()
        {
            @Override
            public int compare(T left, T right)
            {
                return key.apply(left).compareTo(key.apply(right));
            }
        });
        return result;
    }

    /** The items folded from the first by the function; null when there are none. */
    public static <T> T a(Iterable<T> items, a_2.b<T, T, T> aggregate)
    {
        Iterator<T> it = items.iterator();
        if (!it.hasNext())
        {
            return null;
        }
        T result = it.next();
        while (it.hasNext())
        {
            result = aggregate.apply(result, it.next());
        }
        return result;
    }
}
