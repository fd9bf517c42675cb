package com.zenrivio.android.framework;

import android.content.Context;

/**
 * The one framework of the application.
 */
public class AppFramework extends Framework {
    private static AppFramework sInstance;

    /** Told once, when the framework has finished initializing. */
    public interface FrameworkInitListener {
        void onInitialized();
    }

    private AppFramework(Context context) {
        super(context);
    }

    public static synchronized AppFramework getInstance(Context context) {
        // A new Application (a new process) gets a new framework.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new AppFramework(context);
        }
        return sInstance;
    }

    public static AppFramework get(Context context) {
        return getInstance(context);
    }
}
