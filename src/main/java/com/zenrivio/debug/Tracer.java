/*
 * Static logging facade over a swappable Logger. Every call reads the current logger once and
 * forwards to it; with no logger set, each call does nothing and isLoggable returns false.
 * setLogger and getLogger are synchronized, so a logger installed by TroubleShootingLogger is seen
 * by all threads. The long names debug, info, warn and error only forward to the one-letter
 * methods, and the forms without a tag log under the tag Tracer.
 */
package com.zenrivio.debug;

import android.util.Log;

public class Tracer {
    /**
     * The level constants equal android.util.Log's values, so callers can pass them straight to
     * isLoggable.
     */
    public static final int ERROR   = Log.ERROR;
    public static final int WARN    = Log.WARN;
    public static final int INFO    = Log.INFO;
    public static final int DEBUG   = Log.DEBUG;
    public static final int VERBOSE = Log.VERBOSE;
    
    /**
     * Null until setLogger is called, and null turns all output off.
     */
    private volatile static Logger logger = null;
    
    public static void d(String tag, String message) {
        // Reading into a local keeps the null check and the call on the same logger even if
        // setLogger runs concurrently; every method below follows this pattern.
        Logger logger = getLogger();
        if(null!=logger) logger.d(tag, message);
    }
    
    public static void d(String tag, String message, Throwable thr) {
        Logger logger = getLogger();
        if(null!=logger) logger.d(tag, message, thr);
    }
    
    public static void e(String tag, String message) {
        Logger logger = getLogger();
        if(null!=logger) logger.e(tag, message);
    }
    
    public static void e(String tag, String message, Throwable thr) {
        Logger logger = getLogger();
        if(null!=logger) logger.e(tag, message, thr);
    }
    
    public static synchronized Logger getLogger() {
        return logger;
    }
    
    public static void i(String tag, String message) {
        Logger logger = getLogger();
        if(null!=logger) logger.i(tag, message);
    }
    
    public static void i(String tag, String message, Throwable thr) {
        Logger logger = getLogger();
        if(null!=logger) logger.i(tag, message, thr);
    }
    
    public static boolean isLoggable(String tag, int level) {
        Logger logger = getLogger();
        // Returns false with no logger, so callers can skip building costly messages.
        return null!=logger && logger.isLoggable(tag, level);
    }
    
    /**
     * Passing null turns logging off. The previous logger is only replaced, not closed.
     */
    public static synchronized void setLogger(Logger logger) {
        Tracer.logger = logger;
    }
    
    public static void v(String tag, String message) {
        Logger logger = getLogger();
        if(null!=logger) logger.v(tag, message);
    }
    
    public static void v(String tag, String message, Throwable thr) {
        Logger logger = getLogger();
        if(null!=logger) logger.v(tag, message, thr);
    }
    
    public static void w(String tag, String message) {
        Logger logger = getLogger();
        if(null!=logger) logger.w(tag, message);
    }
    
    public static void w(String tag, String message, Throwable thr) {
        Logger logger = getLogger();
        if(null!=logger) logger.w(tag, message, thr);
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void warn(String tag, String message) {
        w(tag, message);
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }

    public static void error(String tag, String message, Throwable thr) {
        e(tag, message, thr);
    }

    public static void debug(String tag, String message, Throwable thr) {
        d(tag, message, thr);
    }

    public static void info(String tag, String message, Throwable thr) {
        i(tag, message, thr);
    }

    public static void warn(String tag, String message, Throwable thr) {
        w(tag, message, thr);
    }

    public static void debug(String message) {
        d("Tracer", message);
    }

    public static void info(String message) {
        i("Tracer", message);
    }

    public static void error(String message) {
        e("Tracer", message);
    }

    public static void error(String message, Throwable thr) {
        e("Tracer", message, thr);
    }
}
