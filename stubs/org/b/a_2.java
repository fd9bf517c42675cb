// Stand-in for the array type of the shrunk JSON library the accelerometer report names (not on Maven Central under this name): an ordered list of values that turns into a JSON array.
package org.b;

import java.util.ArrayList;

public class a_2 extends ArrayList<Object> {

    public a_2 a(double value) throws b {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new b("JSON forbids NaN and infinities: " + value);
        }
        add(value);
        return this;
    }

    public a_2 a(long value) {
        add(value);
        return this;
    }
}
