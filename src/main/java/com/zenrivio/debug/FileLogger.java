/*
 * Appends timestamped log lines to numbered files in one directory, rotating by renaming so that
 * file 0 is the one written. Every level method funnels into the synchronized printLog, which
 * opens the writer lazily, rotates when file 0 reaches the size limit, then writes and flushes
 * each line; close releases the writer and the next line reopens it.
 */
package com.zenrivio.debug;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger that appends each line to files in a directory, keeping at most maxFiles files of
 * MAX_FILE_SIZE bytes each (name: index.extension, 0 is the newest).
 */
public class FileLogger implements Logger {
    /**
     * 256 KiB, checked only before a write, so a file can pass it by one line plus a stack trace.
     */
    private static final long MAX_FILE_SIZE = 256 * 1024;
    private final File dir;
    private final String extension;
    private final int maxFiles;
    private Writer writer;
    private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(String dir, String extension, int maxFiles) {
        this.dir = new File(dir);
        this.extension = extension;
        // At least one file; with one file, rotation just deletes file 0 and starts it afresh.
        this.maxFiles = Math.max(1, maxFiles);
    }

    private File file(int index) {
        return new File(dir, index + "." + extension);
    }

    protected synchronized void printLog(int level, String tag, String message, Throwable error) {
        try {
            File current = file(0);
            // The size is checked only once a writer is open, so after construction or an IO error
            // file 0 is appended to whatever its size.
            if (null == writer) {
                dir.mkdirs();
            } else if (current.length() >= MAX_FILE_SIZE) {
                writer.close();
                writer = null;
                // Shift for maxFiles 3: delete 2, rename 1 to 2, then 0 to 1, leaving the path of
                // file 0 free for the new writer.
                file(maxFiles - 1).delete();
                for (int i = maxFiles - 2; i >= 0; i--) {
                    file(i).renameTo(file(i + 1));
                }
            }
            if (null == writer) {
                writer = new FileWriter(current, true);
            }
            // The level picks a letter from VDIWEA offset by Log.VERBOSE and clamped to 0..5:
            // Log.DEBUG gives D, Log.ASSERT gives A, anything lower than verbose gives V.
            writer.write(format.format(new Date()) + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, level - Log.VERBOSE)))
                    + "/" + tag + ": " + message + "\n");
            if (null != error) {
                writer.write(Log.getStackTraceString(error) + "\n");
            }
            writer.flush();
        } catch (IOException e) {
            // Drops the writer so the next line opens file 0 again.
            writer = null;
        }
    }

    public synchronized void close() {
        if (null != writer) {
            try {
                writer.close();
            } catch (IOException e) {
                // nothing left to write to
            }
            writer = null;
        }
    }

    public boolean isLoggable(String tag, int level) {
        return true;
    }

    public void d(String tag, String message) { d(tag, message, null); }
    public void d(String tag, String message, Throwable thr) { printLog(Log.DEBUG, tag, message, thr); }
    public void e(String tag, String message) { e(tag, message, null); }
    public void e(String tag, String message, Throwable thr) { printLog(Log.ERROR, tag, message, thr); }
    public void i(String tag, String message) { i(tag, message, null); }
    public void i(String tag, String message, Throwable thr) { printLog(Log.INFO, tag, message, thr); }
    public void v(String tag, String message) { v(tag, message, null); }
    public void v(String tag, String message, Throwable thr) { printLog(Log.VERBOSE, tag, message, thr); }
    public void w(String tag, String message) { w(tag, message, null); }
    public void w(String tag, String message, Throwable thr) { printLog(Log.WARN, tag, message, thr); }
}
