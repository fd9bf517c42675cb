/*
 * A microlog appender that sends each entry to Logentries as the printed stack trace of an
 * exception built from the message, level and cause. open obtains the logger and marks the
 * appender open, and close shuts the logger down, so doLog relies on open having run first.
 */
package com.renratro.android.util.logging.microlog.appender;

import com.logentries.android.AndroidLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.appender.AbstractAppender;

public class LogEntryAppender extends AbstractAppender {

    private AndroidLogger logEntries;

    @Override
    public long getLogSize() {
        // No size is tracked for this target, so -1 is returned.
        return -1L;
    }

    @Override
    public void doLog(String name, String level, long time, Level priority, Object message, Throwable exception) {
        // The message is wrapped in an exception so that its stack trace is sent as text
        final Exception fakeException = createException(message, level, exception);
        logEntries.log(stackTraceToString(fakeException));
    }

    /**
     * Prints the full stack trace, causes included, into an in-memory buffer and returns it as
     * text decoded with the platform default charset.
     */
    private static String stackTraceToString(Throwable e) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        // Closing flushes the print stream, so the buffer holds all the text before it is read.
        ps.close();
        return baos.toString();
    }

    @Override
    public void clear() {
    }

    @Override
    public void close() throws IOException {
        logEntries.close();
        logOpen = false;
    }

    @Override
    public void open() throws IOException {
        logEntries = AndroidLogger.getLogger(context.getApplicationContext(), "YOUR_LOGENTRIES_TOKEN", false);

        logOpen = true;

    }

}
