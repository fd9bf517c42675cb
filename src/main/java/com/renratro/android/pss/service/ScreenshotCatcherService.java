package com.renratro.android.pss.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Long-running service watching the screenshot folder; it stays started rather than bound.
 */
public class ScreenshotCatcherService extends Service {

    private static final Logger logger = LoggerFactory.getLogger(ScreenshotCatcherService.class);
    private FileObserver observer;
    final AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("QuickQuestion");

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path;
        try {
            // Screenshots are expected under the external storage root, for example
            // /sdcard/Pictures/Screenshots.
            path = Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots";
            dispatcher.dispatch("TryToStartWatching");
            startWatching(path, this);
        } catch (Exception e) {
            // Errors are logged; the service still returns START_STICKY.
            logger.error("Error starting screenshot service", e);
            e.printStackTrace();
        }
        // Keeps the service restartable by the system after it is killed.
        return START_STICKY;
    }

    private void startWatching(String path, Context context) {
        // Lock and null check ensure repeated start commands create and start only one observer.
        synchronized (this) {
            if (observer == null) {
                observer = createObserver(path, context);
                // The observer is kept in a field so it stays referenced while watching.
                observer.startWatching();
                dispatcher.dispatch("WatchingStarted", new AnalyticsParam("FilePath", path));
            }
        }
    }

    private FileObserver createObserver(String pathToWatch, Context context) {
        return new ScreenshotObserver(this, pathToWatch, pathToWatch, context);
    }
}
