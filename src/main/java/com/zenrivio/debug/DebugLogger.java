package com.zenrivio.debug;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * A FileLogger implementation with the directory path based on package name,
 * and other general settings suitable for SDK component debugging.
 */
public class DebugLogger extends FileLogger {
    /**
     * volatile so that a change from setDebuggable is seen by every logging thread.
     */
    private static volatile boolean debuggable = false;
    
    /**
     * Create a debug logger that logs to the external storage
     * @param context
     *      A valid Android application context
     */
    public DebugLogger (Context context) {
        // The directory is the external storage root followed by the package name.
        super(buildLogDirectory(context), "log", 10);
        // false forces nothing on, so initially only the stored setting decides.
        setDebuggable(context, false);
    }
    
    private static final String buildLogDirectory (Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(Environment.getExternalStorageDirectory());
        builder.append(File.separatorChar);
        builder.append(context.getPackageName());
        return builder.toString();
    }
 
    /**
     * Enables debug logging if requested or if enabled in the debug settings
     * @param context
     *      A valid Android application context
     * @param debug
     *      <code>true</code> to force debug logging on
     */
    public static void setDebuggable (Context context, boolean debug) {
        // A true argument always wins; otherwise the stored "debuglog_enabled" setting decides.
        // LeakTracer and Analyzer are switched with the same flag.
        debuggable = debug | DebugSettings.getBoolean(context, "debuglog_enabled", false);

        // Enable other debugging components if the debug logger is turned on
        LeakTracer.enable(debuggable);
        Analyzer.enable(debuggable);
    }
    
    @Override
    protected void printLog(int level, String tag, String message, Throwable error) {
        String logstr = message;
        
        // Show this on the logcat if debuggable or of assert priority
        if (debuggable || Log.ASSERT <= level) {
            if (null != error) {
                logstr = message + "\n" + Log.getStackTraceString(error);
            }    
            Log.println(level, tag, logstr);
        
            // Passes the raw message and error. The stack trace is appended only for the logcat
            // line.
            super.printLog(level, tag, message, error);
        }
    }
    
    @Override
    public boolean isLoggable (String tag, int level) {
        return (debuggable || Log.ASSERT <= level);
    }
}
