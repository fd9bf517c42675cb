/*
 * A microlog appender that forwards each log call to Crashlytics as a logged exception. open must
 * run first: it records whether the app is debuggable and starts Crashlytics. Each entry then
 * stores its message and that debug flag as custom keys before sending an exception built from the
 * message, level and cause.
 */
package com.renratro.android.util.logging.microlog.appender;

import android.content.pm.ApplicationInfo;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.appender.AbstractAppender;

public class CrashlyticsAppender extends AbstractAppender {

    private boolean debuggable = false;

    @Override
    public long getLogSize() {
        // No size is tracked for this target, so -1 is returned.
        return -1L;
    }

    @Override
    public void doLog(String name, String level, long time, Level priority,
                      Object message, Throwable exception) {
        logToCrashlytics(level, String.valueOf(message), exception);
    }

    @Override
    public void clear() {
    }

    @Override
    public void close() throws IOException {
        logOpen = false;
    }

    @Override
    public void open() throws IOException {
        // Bit test on the application flags, true for debuggable builds; the result is attached to
        // every later entry.
        debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        Crashlytics.start(context.getApplicationContext());
        logOpen = true;
    }

    private void logToCrashlytics(String tag, String message, Throwable t) {
        // These keys are set again on each call, so they hold the values of the most recent entry.
        Crashlytics.setString("StaticMessage", message);
        Crashlytics.setString("Debug", String.valueOf(debuggable));

        Crashlytics.logException(createException(message, tag, t));
    }

}
