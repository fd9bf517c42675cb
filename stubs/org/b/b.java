// Stand-in for the exception of the shrunk JSON library the accelerometer report names (not on Maven Central under this name): a value JSON cannot hold.
package org.b;

public class b extends Exception {

    public b(String message) {
        super(message);
    }
}
