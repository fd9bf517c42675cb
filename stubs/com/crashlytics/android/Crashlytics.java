// Stand-in for the crash-reporting service's client: keeps the reports it is given (exception and the custom keys set before it) on the device, sends nothing.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Crashlytics {

    private static final Map<String, String> keys = new HashMap<String, String>();
    private static final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private static boolean started;

    private Crashlytics() {
    }

    public static synchronized void start(Context context) {
        started = true;
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    /** Kept as the custom keys at this moment plus the exception's stack trace under "Exception". */
    public static synchronized void logException(Throwable throwable) {
        if (!started) {
            return;
        }
        Map<String, String> report = new HashMap<String, String>(keys);
        report.put("Exception", Log.getStackTraceString(throwable));
        reports.add(report);
    }

    public static synchronized List<Map<String, String>> getReports() {
        return new ArrayList<Map<String, String>>(reports);
    }
}
