package com.zenrivio.android.framework;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The one framework of the application.
 */
public class AppFramework extends Framework {
    private static final Map<Context, AppFramework> sInstances = new WeakHashMap<Context, AppFramework>();

    /** Told once, when the framework has finished initializing. */
    public interface FrameworkInitListener {
        void onInitialized();
    }

    private AppFramework(Context context) {
        super(context);
    }

    public static synchronized AppFramework getInstance(Context context) {
        // A new Application (a new process) gets a new framework; a context an earlier one left
        // behind still finds that one's, and does not replace the current.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppFramework framework = sInstances.get(app);
        if (framework == null) {
            framework = new AppFramework(context);
            sInstances.put(app, framework);
        }
        return framework;
    }

    public static AppFramework get(Context context) {
        return getInstance(context);
    }
}
