package com.zenrivio.verizon.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.verizon.settings.VerizonSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the upgrade listeners once about an app upgrade that VZWUpgradeBroadcastReceiver detected
 * (the "upgrade_detected" flag): when the receiver reports it, or at start() when it was set
 * before. A listener registered after that is told on registration.
 */
public final class UpgradeListenerRegistry {

    /** A part's own work after an app upgrade. */
    public interface UpgradeListener {
        void onUpgrade();
    }

    private static UpgradeListenerRegistry sInstance;

    private final Context context;
    private final List<UpgradeListener> listeners = new ArrayList<UpgradeListener>();
    private boolean started;
    private boolean told;

    private UpgradeListenerRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UpgradeListenerRegistry getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new UpgradeListenerRegistry(context);
        }
        return sInstance;
    }

    public void register(UpgradeListener listener) {
        boolean tell;
        synchronized (this) {
            listeners.add(listener);
            tell = told;
        }
        if (tell) {
            listener.onUpgrade();
        }
    }

    public void start() {
        synchronized (this) {
            started = true;
        }
        tellIfPending();
    }

    /** The receiver has set the upgrade flag: this upgrade is still to tell. */
    public void onUpgradeDetected() {
        prefs().edit().putBoolean("upgrade_told", false).commit();
        tellIfPending();
    }

    private void tellIfPending() {
        final List<UpgradeListener> toTell;
        synchronized (this) {
            if (!started || !VerizonSettings.getInstance(context).isUpgradeDetected()
                    || prefs().getBoolean("upgrade_told", false)) {
                return;
            }
            prefs().edit().putBoolean("upgrade_told", true).commit();
            told = true;
            toTell = new ArrayList<UpgradeListener>(listeners);
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (UpgradeListener listener : toTell) {
                    listener.onUpgrade();
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("upgrade.listeners", Context.MODE_PRIVATE);
    }
}
