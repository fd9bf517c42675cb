// Stand-in for the crash-reporting service's client: writes each report (the custom keys set before it, then the exception's stack trace) to the private file "crash-reports", sends nothing.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public final class Crashlytics {

    private static final Map<String, String> keys = new TreeMap<String, String>();
    private static Context context;

    private Crashlytics() {
    }

    public static synchronized void start(Context applicationContext) {
        context = applicationContext;
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    /** Reports are separated by a blank line; nothing is kept before start. */
    public static synchronized void logException(Throwable throwable) {
        if (context == null) {
            return;
        }
        StringBuilder report = new StringBuilder();
        for (Map.Entry<String, String> key : keys.entrySet()) {
            report.append(key.getKey()).append('=').append(key.getValue()).append('\n');
        }
        report.append(Log.getStackTraceString(throwable)).append('\n');
        try {
            FileOutputStream out = context.openFileOutput("crash-reports", Context.MODE_APPEND);
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.w("Crashlytics", "report not kept", e);
        }
    }
}
