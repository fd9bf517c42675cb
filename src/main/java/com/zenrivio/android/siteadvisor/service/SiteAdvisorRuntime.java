package com.zenrivio.android.siteadvisor.service;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Turns the SiteAdvisor runtime on and off: while enabled its service runs and watches the
 * browsers.
 */
public final class SiteAdvisorRuntime {
    private static final String ACTION_START = "com.zenrivio.android.siteadvisor.990E781B_F8E8_4c00_B2C7_18C27EBEB11C";
    private static final String ACTION_REFRESH_DETECTORS = "com.zenrivio.android.siteadvisor.E103DE07_3B80_4490_9D33_D1E830D0E456";
    private static SiteAdvisorRuntime sInstance;

    final Executor executor = Executors.newSingleThreadExecutor();
    private final Context mContext;
    private final List<Runnable> mLocaleChangeListeners = new CopyOnWriteArrayList<Runnable>();
    private volatile boolean mEnabled;

    private SiteAdvisorRuntime(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized SiteAdvisorRuntime getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SiteAdvisorRuntime(context);
        }
        return sInstance;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    List<Runnable> getLocaleChangeListeners() {
        return mLocaleChangeListeners;
    }

    /** Enables the runtime, starts the service and has it wire the browser detectors. */
    public void start() {
        mEnabled = true;
        mContext.startService(new Intent(ACTION_START).setClass(mContext, SiteAdvisorService.class));
        mContext.startService(new Intent(ACTION_REFRESH_DETECTORS).setClass(mContext, SiteAdvisorService.class));
    }

    public void stop() {
        mEnabled = false;
        mContext.stopService(new Intent(mContext, SiteAdvisorService.class));
    }

    public boolean isRunning() {
        return mEnabled && SiteAdvisorService.getInstance() != null;
    }
}
