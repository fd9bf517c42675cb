/*
 * Detects wall-clock and timezone changes by comparing against a saved baseline: the boot time,
 * derived as wall time minus elapsed realtime, and the default timezone's offset. The constructor
 * restores that baseline from the "schedule.time" settings and registers a receiver that only
 * calls the listener on time and timezone broadcasts. Callers take captureSnapshot, act on a
 * non-null result, and then pass it to saveSnapshot, which updates the baseline in memory and in
 * storage.
 */
package com.zenrivio.android.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.zenrivio.android.broadcast.BroadcastManagerDelegate;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.AppConfigInjector;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.android.storage.ConfigStorage;

import java.util.TimeZone;

final class TimeCoordinator {
    private final Context appContext;
    private long bootTime;
    private int timezoneOffset;

    TimeCoordinator(Context context, final TimeChangeListener changeListener) {
        appContext = context.getApplicationContext();
        ConfigStorage storageManager = new ConfigStorage(appContext);
        SettingsStorage settingsStorage = (SettingsStorage) storageManager.getStorage("schedule.time");

        // Restore the last recorded boot time and timezone offset.
        this.bootTime = settingsStorage.getLong("boot_time", 0);
        this.timezoneOffset = settingsStorage.getInt("timezone_offset", 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changeListener.onTimeChanged();
            }
        };
        if (AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
            Tracer.d("TimeCoordinator", "Postponable receiver is enabled.");
            // The same receiver and filter go either through BroadcastManagerDelegate or straight
            // to the context, depending on the postponable-receiver setting.
            new BroadcastManagerDelegate(appContext).registerReceiver("time", timeChangeReceiver, filter);
        } else {
            context.registerReceiver(timeChangeReceiver, filter);
        }
    }

    void saveSnapshot(TimeSnapshot currentSnapshot) {
        bootTime = currentSnapshot.bootTime;
        timezoneOffset = currentSnapshot.timezoneOffset;

        ConfigStorage storageManager = new ConfigStorage(appContext);
        SettingsStorage settingsStorage = (SettingsStorage) storageManager.getStorage("schedule.time");

        settingsStorage.transaction()
                .putLong("boot_time", bootTime)
                .putInt("timezone_offset", timezoneOffset)
                .commit();
    }

    TimeSnapshot captureSnapshot() {
        long systemCurrentTime = System.currentTimeMillis();
        // Example: a boot time of 1,000,000,000 that becomes 1,000,060,000 after the clock is set
        // 60 seconds forward differs by more than 1000 ms and yields a snapshot, while drift of up
        // to 1000 ms does not.
        long currentBootTime = systemCurrentTime - SystemClock.elapsedRealtime();
        TimeZone tz = TimeZone.getDefault();
        int currentOffset = tz.getOffset(systemCurrentTime);
        if (Math.abs(currentBootTime - bootTime) > 1000 || currentOffset != timezoneOffset) {
            return new TimeSnapshot(currentBootTime, currentOffset);
        }
        // Null when neither the boot time nor the offset changed.
        return null;
    }

    interface TimeChangeListener {
        void onTimeChanged();
    }

    /**
     * Values captured but not yet made the baseline, until they are handed to saveSnapshot.
     */
    static class TimeSnapshot {
        private final long bootTime;
        private final int timezoneOffset;

        private TimeSnapshot(long bootTime, int timezoneOffset) {
            this.bootTime = bootTime;
            this.timezoneOffset = timezoneOffset;
        }
    }
}
