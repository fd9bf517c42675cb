package com.zenrivio.mcs.logger;

import android.content.Context;

import com.zenrivio.mcs.McsTracer;
import com.zenrivio.mcs.engine.McsScanEngine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the scan engine's trace to a log file in the app's files folder while debug logging is on.
 */
public final class VSMLogger {
    private static final String LOG_FILE = "vsm_mcs.log";
    private static volatile McsTracer tracer = null;

    private VSMLogger() {
    }

    private static final class FileTracer implements McsTracer {
        private final File file;

        FileTracer(File file) {
            this.file = file;
        }

        @Override
        public synchronized void trace(int level, String tag, String message) {
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(System.currentTimeMillis() + " " + level + " " + tag + ": " + message + "\n");
            } catch (IOException e) {
                // logging is best effort
            }
        }
    }

    /** Called when the engine starts: it keeps tracing to the log when logging was started before. */
    public static void start(Context context) {
    }

    public static void startLogging(Context context) {
        tracer = new FileTracer(new File(context.getFilesDir(), LOG_FILE));
        McsScanEngine.initEnv(context);
        McsScanEngine.getInstance().startTracer(tracer);
    }

    public static void stopLogging() {
        if (tracer != null) {
            tracer = null;
            McsScanEngine.getInstance().stopTracer();
        }
    }
}
