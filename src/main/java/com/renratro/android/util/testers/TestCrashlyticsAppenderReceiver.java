/*
 * A broadcast receiver that, on any broadcast, forces a NullPointerException and logs two errors
 * through microlog, one without the exception and one with it, to exercise whichever appenders are
 * configured.
 */
package com.renratro.android.util.testers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class TestCrashlyticsAppenderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String test = null;
            // test is null, so contains always throws and the catch block always runs.
            if (test.contains("Test")) {
                Log.e(test, test);
            }
        } catch (Exception e) {
            final Logger log = LoggerFactory.getLogger(TestCrashlyticsAppenderReceiver.class);
            log.error("CrashlyticsAppender test without exception");
            log.error("CrashlyticsAppender test with exception", e);
        }
    }
}
