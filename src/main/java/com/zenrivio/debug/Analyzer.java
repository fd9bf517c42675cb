package com.zenrivio.debug;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.RunnableFuture;

/**
 * A utility to track runtime.  The tracker can be enabled/disabled easily and produces
 * tracking for the app code or specific activities adhoc.
 * 
 */
public class Analyzer {
    
    /**
     * When false, every start returns 0 and every end logs nothing.
     */
    private static boolean enabled = false;
    private static final String TAG = "Analyzer";
    
    /**
     * Tags by the class of the current Thread object, for example "main :: java.lang.Thread", not
     * by the calling code.
     */
    private static String threadClassTag () {
        return prefixThreadName(Thread.currentThread().getClass().getName());
    }
    
    private static String messageTag (Message message) {
        return prefixThreadName("Message " + message);
    }
    
    /**
     * Every entry is prefixed with the thread name, for example "worker :: Message ...".
     */
    private static String prefixThreadName (String message) {
        return Thread.currentThread().getName() + " :: " + message;
    }
    
    /**
     * Enables or disables this class. Disabling will silence all logs from this class.
     * Enabling will print logs if the application has the appropriate logging level 
     * enabled via {@link Tracer#isLoggable(String, int)}.  
     * @param enable
     *      <code>true</code> to enable; <code>false</code> to disable
     */
    public static void enable (boolean enable) {
        enabled = enable;
    }
    
    /**
     * Stops timing and logs the elapsed time
     * @param time
     *      The value returned by {@link #start()}
     */
    public static void end (long time) {
        // A span is only meaningful if timing was also enabled when start was called.
        if (enabled) {
            // Uses thread CPU time, not wall time. Time spent sleeping or blocked is not counted,
            // so start and end must run on the same thread.
            long spanned = SystemClock.currentThreadTimeMillis() - time;
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, threadClassTag() + " [end] spanned: " + spanned);
            }
        }
    }
    
    /**
     * Stops timing and logs the elapsed time
     * @param message
     *      The message that was passed to {@link #start(Message)}
     * @param time
     *      The value returned from {@link #start(Message)}
     */
    public static void end (Message message, long time) {
        if (enabled) {
            long spanned = SystemClock.currentThreadTimeMillis() - time;
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, messageTag(message) + " [end] spanned: " + spanned);
            }
        }
    }
    
    /**
     * Stops timing and logs the elapsed time
     * @param message
     *      The string that was passed to {@link #start(String)}
     * @param time
     *      The value returned from {@link #start(String)}
     */
    public static void end (String message, long time) {
        if (enabled) {
            long spanned = SystemClock.currentThreadTimeMillis() - time;
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, prefixThreadName(message) + " [end] spanned: " + spanned);
            }
        }
    }
    
    /**
     * Stops timing and logs the elapsed time
     * @param future
     *      A future that was started as a result {@link #start(RunnableFuture)}
     * @param time
     *      The value returned from {@link #start(RunnableFuture)}
     */
    public static <T> void end (RunnableFuture<T> future, long time) {
        if (enabled) {
            long spanned = SystemClock.currentThreadTimeMillis() - time;
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, prefixThreadName(future.toString()) + 
                        " [end] spanned: " + spanned);
            }
        }
    }
    
    /**
     * Start timing, timestamp for the current thread
     */
    public static long start () {
        // Returns 0 when disabled. If that 0 reaches end after enable(true), the logged span is
        // the thread's whole CPU time so far.
        long startTime = 0;
        if (enabled) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, threadClassTag() + " [start]");
            }
            // The timestamp is taken after the log call, so logging is not counted in the span.
            startTime = SystemClock.currentThreadTimeMillis();
        }
        return startTime;
    }
    
    /**
     * Start timing for the processing of this message.  Log the message.
     * 
     * Note:  Always call one of the termination time functions: 
     * {@link #end(long)}, {@link #end(Message, long)}, {@link #end(String, long) }
     * or {@link #end(RunnableFuture, long)}.
     * 
     * @param message
     *      The message that is about to be processed
     */
    public static long start (Message message) {
        long startTime = 0;
        if (enabled) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, messageTag(message) + " [start]");
            }
            startTime = SystemClock.currentThreadTimeMillis();
        }
        return startTime;
    }
    
    /**
     * Start timing.  
     * 
     * Note:  Always call one of the termination time functions: 
     * {@link #end(long)}, {@link #end(Message, long)}, {@link #end(String, long)}
     * or {@link #end(RunnableFuture, long)}
     */
    public static long start (String tag) {
        long startTime = 0;
        if (enabled) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, prefixThreadName(tag) + " [start]");
            }
            startTime = SystemClock.currentThreadTimeMillis();
        }
        return startTime;
    }
    
    /**
     * Start timing until this future has been run
     * 
     * Note:  Always call one of the termination time functions: 
     * {@link #end(long)}, {@link #end(Message, long)}, {@link #end(String, long)}
     * or {@link #end(RunnableFuture, long)}
     * 
     * @param future
     *      The future that is about to be run
     */
    public static <T> long start (RunnableFuture<T> future) {
        long startTime = 0;
        if (enabled) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, prefixThreadName(future.toString()) + " [start]");
            }
            startTime = SystemClock.currentThreadTimeMillis();
        }
        return startTime;
    }
}
