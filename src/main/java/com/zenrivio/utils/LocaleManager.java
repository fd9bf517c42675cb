/*
 * Keeps one process-wide receiver for ACTION_LOCALE_CHANGED and passes each broadcast to every
 * registered observer in turn. The first getInstance call registers that receiver on the
 * application context, so it lives beyond the screen that asked for it.
 */
package com.zenrivio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers when the device's language changes (ACTION_LOCALE_CHANGED).
 */
public final class LocaleManager {
    private static LocaleManager instance;
    /**
     * Copy-on-write, so a broadcast can iterate while observers are being added.
     */
    private final List<LocaleObserver> observers = new CopyOnWriteArrayList<LocaleObserver>();

    private LocaleManager(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (LocaleObserver o : observers) {
                    o.onLocaleChanged();
                }
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public static synchronized LocaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocaleManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerLocaleObserver(LocaleObserver observer) {
        // An observer already present by equals is not added a second time.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }
}
