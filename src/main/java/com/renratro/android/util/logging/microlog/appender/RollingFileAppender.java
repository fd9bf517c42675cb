/*
 * Writes log output to "<fileName>.current" in a private "logs" directory and moves it aside once
 * it reaches a size limit. createFileURI sets logDirectory and currentFile, and clear, createFile,
 * getLogSize and openOutputStream all read currentFile. doLog checks the current file's length
 * before each message and calls rollLogs when the limit is reached. rollLogs renames the current
 * file to "<fileName>.previous" and calls open(). The limit comes from the "logsize" property,
 * which is added to the base class's property names.
 */
package com.renratro.android.util.logging.microlog.appender;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.appender.AbstractFileAppender;

public class RollingFileAppender extends AbstractFileAppender {

    protected static final String MAX_LOG_SIZE_PROPERTY = "logsize";

    /**
     * Size threshold in bytes, compared with currentFile.length() in doLog.
     */
    private long maxLogSize = 10048576L;
    private File logDirectory;
    private File currentFile;
    private File previousFile;
    protected String fileName = "blossom-log";

    @Override
    public String[] getPropertyNames() {
        String[] names = super.getPropertyNames();
        int length = names.length;

        // The base names are copied and "logsize" is added as the last entry, so three base names
        // give four, with "logsize" at index 3.
        String[] temp = new String[length + 1];
        System.arraycopy(names, 0, temp, 0, length);

        temp[length] = MAX_LOG_SIZE_PROPERTY;

        return temp;
    }

    @Override
    public void setProperty(String name, String value) throws IllegalArgumentException {
        // Every property is first passed to the base class; the "Ignoring property" message below
        // is printed for any other name, even one the base class uses.
        super.setProperty(name, value);

        if (name.equals(MAX_LOG_SIZE_PROPERTY)) {
            // A non-numeric value throws NumberFormatException, which is an
            // IllegalArgumentException.
            maxLogSize = Long.parseLong(value);

            System.out.println("MaxLogSize set: " + maxLogSize);
        } else {
            System.out.println("Ignoring property: [Name: " + name + "][Value: " + value + "]");
        }
    }

    @Override
    public void doLog(String name, String level, long time, Level priority, Object message, Throwable exception) {
        // The lock makes the size check, the roll and the write one step for concurrent doLog
        // calls on this appender.
        synchronized (this) {
            if (!logOpen) {
                return;
            }

            // The check runs before writing, so with a limit of 100 and a 90-byte file, a 30-byte
            // message is still written, leaving 120 bytes until the next call rolls the file.
            if (getLogSize() >= maxLogSize) {
                try {
                    rollLogs();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            super.doLog(name, level, time, priority, message, exception);
        }
    }

    protected void rollLogs() throws IOException {
        System.out.println("Rolling the logs");

        // Only one previous file is kept: the old one is deleted before the current file is
        // renamed onto its name.
        if (null != previousFile) System.out.println("DeletedPrevFile: " + previousFile.delete());
        previousFile = new File(logDirectory, fileName + ".previous");
        System.out.println("CreatedPrevFile?: " + previousFile.createNewFile());
        System.out.println("RenamedCurrFile: " + currentFile.renameTo(previousFile));

        open();
    }

    @Override
    public void clear() {
        // The file is deleted first; closing and reopening the stream in append mode then starts
        // an empty file at the same path.
        currentFile.delete();
        if (logOpen) {
            try {
                outputStream.close();
                openOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // logOpen is cleared first, so doLog returns early from then on.
        logOpen = false;
        if (null != outputStream) {
            outputStream.close();
        }
    }

    @Override
    protected void createFile(String uri) throws IOException {
        if (!currentFile.exists()) {
            currentFile.createNewFile();
        }
    }

    @Override
    protected String createFileURI() {
        // logDirectory and currentFile are set only here, so this must run before the other
        // methods that read currentFile.
        logDirectory = context.getDir("logs", Context.MODE_PRIVATE);
        currentFile = new File(logDirectory, fileName + ".current");

        return currentFile.getPath();
    }

    @Override
    public long getLogSize() {
        return currentFile.length();
    }

    @Override
    protected void openOutputStream() throws IOException {
        outputStream = new FileOutputStream(currentFile, true);
    }
}
