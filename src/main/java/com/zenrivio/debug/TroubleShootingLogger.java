/*
 * Copies log output into files under the app's files directory while keeping the previous logger
 * working. start() installs this logger in Tracer, wrapping whatever logger was set. Each level
 * method forwards to that delegate first and then writes through FileLogger. stop() puts the
 * delegate back and closes this logger. start, stop and isRunning synchronize on the class, so
 * installing and removing it cannot interleave.
 */
package com.zenrivio.debug;

import android.content.Context;

import java.io.File;

public class TroubleShootingLogger extends FileLogger {
    private Logger delegate;
    
    private TroubleShootingLogger(Context context, Logger delegate) {
        // The directory comes from getLogDir; the other two arguments go to FileLogger as given.
        super(getLogDir(context), "ts", 5);
        this.delegate = delegate;
    }
    
    /**
     * Joins the files directory, the platform separator and tslog, for example <files dir>/tslog.
     */
    public static final String getLogDir(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir().getAbsolutePath())
          .append(File.separator)
          .append("tslog");
        return sb.toString();
    }
    
    public static synchronized boolean isRunning() {
        boolean result = false;
        Logger logger = Tracer.getLogger();
        result = (null!=logger && logger instanceof TroubleShootingLogger);
        return result;
    }
    
    public static synchronized void start(Context context) {
        Logger logger = Tracer.getLogger();
        // A second start() leaves the first logger in place. With no current logger, the delegate
        // is null and output goes only to the file.
        if(null==logger || !(logger instanceof TroubleShootingLogger))
            Tracer.setLogger(new TroubleShootingLogger(context, logger));
    }
    
    public static synchronized void stop() {
        Logger logger = Tracer.getLogger();
        if(null!=logger && logger instanceof TroubleShootingLogger) {
            // The delegate is restored before closing, so new Tracer calls stop reaching this
            // logger before it closes.
            Tracer.setLogger(((TroubleShootingLogger)logger).delegate);
            ((TroubleShootingLogger)logger).close();
        }
    }
    
    public void d(String tag, String message) {
        // The delegate logs first, so its output is already written if the file write fails; the
        // other level methods follow the same order.
        if(null!=delegate) delegate.d(tag, message);
        super.d(tag, message);
    }
    
    public void d(String tag, String message, Throwable thr) {
        if(null!=delegate) delegate.d(tag, message, thr);
        super.d(tag, message, thr);
    }
    
    public void e(String tag, String message) {
        if(null!=delegate) delegate.e(tag, message);
        super.e(tag, message);
    }
    
    public void e(String tag, String message, Throwable thr) {
        if(null!=delegate) delegate.e(tag, message, thr);
        super.e(tag, message, thr);
    }
    
    public void i(String tag, String message) {
        if(null!=delegate) delegate.i(tag, message);
        super.i(tag, message);
    }
    
    public void i(String tag, String message, Throwable thr) {
        if(null!=delegate) delegate.i(tag, message, thr);
        super.i(tag, message, thr);
    }
    
    public void v(String tag, String message) {
        if(null!=delegate) delegate.v(tag, message);
        super.v(tag, message);
    }
    
    public void v(String tag, String message, Throwable thr) {
        if(null!=delegate) delegate.v(tag, message, thr);
        super.v(tag, message, thr);
    }
    
    public void w(String tag, String message) {
        if(null!=delegate) delegate.w(tag, message);
        super.w(tag, message);
    }
    
    public void w(String tag, String message, Throwable thr) {
        if(null!=delegate) delegate.w(tag, message, thr);
        super.w(tag, message, thr);
    }
}
