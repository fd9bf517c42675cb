package com.zenrivio.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the app's activity log: one record a line, its time and its text split by a tab.
 */
public final class LogReader {
    static final String LOG_FILE = "activity.log";

    private LogReader() {
    }

    public static class LogRecord {
        public String timestamp;
        public String contents;
    }

    public interface LogSource {
        /** The next record, or null at the end of the log. */
        LogRecord read();

        void close();
    }

    /** A source over the log file, read line by line. */
    static LogSource open(File file) {
        final BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (IOException e) {
            return null;
        }
        return new LogSource() {
            @Override
            public LogRecord read() {
                try {
                    String line = reader.readLine();
                    if (line == null) {
                        return null;
                    }
                    int tab = line.indexOf('\t');
                    LogRecord record = new LogRecord();
                    record.timestamp = tab < 0 ? "" : line.substring(0, tab);
                    record.contents = line.substring(tab + 1);
                    return record;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public void close() {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        };
    }
}
