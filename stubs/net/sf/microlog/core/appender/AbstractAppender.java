// The microlog core appender base (microlog-logger-core 2.3.2) with what the program's own appenders take from it: the application context and an entry made into an exception.
package net.sf.microlog.core.appender;

import android.content.Context;

import net.sf.microlog.core.Appender;
import net.sf.microlog.core.Formatter;
import net.sf.microlog.core.Level;
import net.sf.microlog.core.format.SimpleFormatter;

public abstract class AbstractAppender implements Appender {

    /** The application context, handed over when the log configuration is applied. */
    protected static Context context;

    protected Formatter formatter = new SimpleFormatter();
    protected boolean logOpen;

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public final void setFormatter(Formatter formatter) throws IllegalArgumentException {
        if (formatter == null) {
            throw new IllegalArgumentException("The formatter must not be null.");
        }
        this.formatter = formatter;
    }

    public final Formatter getFormatter() {
        return formatter;
    }

    public boolean isLogOpen() {
        return logOpen;
    }

    public abstract void doLog(String clientID, String name, long time, Level level, Object message, Throwable t);

    public abstract void clear();

    public abstract void close() throws java.io.IOException;

    public abstract void open() throws java.io.IOException;

    public String[] getPropertyNames() {
        return null;
    }

    public void setProperty(String name, String value) throws IllegalArgumentException {
        if (name == null || name.length() == 0 || value == null || value.length() == 0) {
            throw new IllegalArgumentException("Name and value must not be null and a length > 0");
        }
    }

    public abstract long getLogSize();

    /** The entry as an exception: the level and message as its message, the logged throwable as its cause. */
    protected Exception createException(Object message, String level, Throwable t) {
        return new Exception(level + ": " + message, t);
    }
}
