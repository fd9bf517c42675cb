/*
 * On creation, posts a runnable to a Handler that checks usage events and reschedules itself every
 * 5 seconds. Each check finds the last move-to-foreground event in the past ten seconds. If its
 * package differs from the last one reported, the check broadcasts the package and event time to
 * AppUsageChangedReceiver and remembers it. On destroy, polling is removed before the final "IDLE"
 * broadcast, so no later check can report after it.
 */
package com.renratro.android.psscore.trackers;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.renratro.android.pss.report.appusage.AppUsageChangedReceiver;

/**
 * While it runs (the screen is on), watches which application is in the foreground and tells the
 * app usage collector each time it changes; when it stops, the device goes idle ("IDLE").
 */
public class ActiveApplicationTrackerService extends Service {

    private static final long INTERVAL_MILLIS = 5000;
    /**
     * A Handler made without a looper uses the looper of the constructing thread, so checks run on
     * the thread that creates the service.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the first change. It is compared against each check's result to avoid repeating a
     * broadcast for the same package.
     */
    private String activePackageName;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkForegroundApplication();
            // Rescheduled after the check finishes, so the 5-second gap runs from the end of one
            // check to the start of the next.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler.post(check);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        // IDLE is stamped with the current time, since no usage event stands behind it.
        activeApplicationChanged("IDLE", System.currentTimeMillis());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkForegroundApplication() {
        long now = System.currentTimeMillis();
        UsageStatsManager usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // The window is twice the interval, so a switch is still seen when a check runs late. For
        // example, a check at 20,000 ms covers 10,000 to 20,000.
        UsageEvents events = usageStats.queryEvents(now - INTERVAL_MILLIS * 2, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = null;
        long since = now;
        // Every event is walked, and the last move-to-foreground read overwrites the earlier ones.
        while (events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
                since = event.getTimeStamp();
            }
        }
        // A window with no foreground event, or one showing the same package as before, sends
        // nothing.
        if (foreground != null && !foreground.equals(activePackageName)) {
            activeApplicationChanged(foreground, since);
        }
    }

    private void activeApplicationChanged(String packageName, long time) {
        // Stored before the broadcast so the next check compares against this package.
        activePackageName = packageName;
        sendBroadcast(new Intent(this, AppUsageChangedReceiver.class)
                .putExtra("ActiveApplicationPackageName", packageName)
                .putExtra("ActiveApplicationChangedTime", time));
    }
}
