// Stand-in for the action type of the shrunk query library the message bus names (not on Maven Central under this name): code run with no argument.
package org.a.a.a.a;

public class g
{
    public interface a_2
    {
        void apply();
    }
}
