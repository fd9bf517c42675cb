// Stand-in for the range of the shrunk query library the message packager names (not on Maven Central under this name): the whole numbers from the first to the last, both included.
package org.a.a.a.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class b implements Iterable<Integer>
{
    private final List<Integer> numbers = new ArrayList<Integer>();

    public b(int first, int last)
    {
        for (int i = first; i <= last; i++)
        {
            numbers.add(i);
        }
    }

    @Override
    public Iterator<Integer> iterator()
    {
        return numbers.iterator();
    }
}
