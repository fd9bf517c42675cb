package com.intel.asf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class InterprocessWatchTest {

    @Test
    public void watchesAreEqualOnlyWhenEveryFieldIs() {
        InterprocessWatch watch = new InterprocessWatch(null, "com.example.a", "VIEW", null, null);
        assertEquals(watch, new InterprocessWatch(null, "com.example.a", "VIEW", null, null));
        assertEquals(watch.hashCode(), new InterprocessWatch(null, "com.example.a", "VIEW", null, null).hashCode());
        assertNotEquals(watch, new InterprocessWatch(null, "com.example.b", "VIEW", null, null));
        assertNotEquals(watch, new InterprocessWatch(null, "com.example.a", "EDIT", null, null));
        assertNotEquals(watch, new InterprocessWatch("com.example.src", "com.example.a", "VIEW", null, null));
    }
}
