// Stand-in for the projection of the shrunk query library the message packager names (not on Maven Central under this name): each item mapped by a function.
package org.a.a.a.a;

public class e
{
    public static <I, O> Iterable<O> b(Iterable<I> items, a_2.a_3<I, O> select)
    {
        return c.a(items, select);
    }
}
