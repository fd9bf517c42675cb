// Stand-in for the function types of the shrunk query library the message packager names (not on Maven Central under this name): one-argument and two-argument functions.
package org.a.a.a.a;

public class a_2
{
    public interface a_3<I, O>
    {
        O apply(I input);
    }

    public interface b<A, B, R>
    {
        R apply(A left, B right);
    }
}
