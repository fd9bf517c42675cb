package com.zenrivio.app;

import android.app.Application;
import android.content.res.Configuration;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.framework.FrameworkBuilder;
import com.zenrivio.android.framework.FrameworkConfig;

/**
 * Starts the framework with the app's {@link FrameworkConfig} and {@link FrameworkBuilder}, and
 * hands the system's configuration and memory events on to it.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (shouldInitialize()) {
            AppFramework framework = AppFramework.getInstance(this);
            framework.configure(createFrameworkConfig(), createFrameworkBuilder());
            framework.addInitListener(new AppFramework.FrameworkInitListener() {
                @Override
                public void onInitialized() {
                    BaseApplication.this.onInitialized();
                }
            });
            framework.initialize();
        }
    }

    /** Whether this process starts the framework. */
    protected boolean shouldInitialize() {
        return true;
    }

    protected FrameworkConfig createFrameworkConfig() {
        return new FrameworkConfig(this);
    }

    protected FrameworkBuilder createFrameworkBuilder() {
        return null;
    }

    /** Called once the framework is initialized, on the framework's thread. */
    protected void onInitialized() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppFramework framework = AppFramework.getInstance(this);
        if (framework.isInitialized()) {
            framework.onConfigurationChanged();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppFramework framework = AppFramework.getInstance(this);
        if (framework.isInitialized()) {
            framework.onLowMemory();
        }
    }
}
