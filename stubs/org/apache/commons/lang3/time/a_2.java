// Stand-in for the date helper of the shrunk commons-lang3 build the app-usage collector names (not on Maven Central under this name): rounds a time down to the start of its window of whole minutes.
package org.apache.commons.lang3.time;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class a_2 {

    private a_2() {
    }

    /** The start of the window of the given minutes (counted from the epoch) that the date falls in. */
    public static Date b(Date date, int minutes) {
        long window = TimeUnit.MINUTES.toMillis(minutes);
        return new Date(Math.floorDiv(date.getTime(), window) * window);
    }
}
