/*
 * Sets up the application process in three steps. onCreate installs the log sink and logging,
 * using a debug flag read from DebugSettings, before handing over to the base class.
 * onConfigurationChanged routes every new configuration through SettingsStore before the base
 * class sees it. onInitialized schedules one pass of that same path with the current
 * configuration, so the stored settings apply from the start.
 */
package com.quavevex.suite;

import android.content.res.Configuration;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.framework.FrameworkConfig;
import com.zenrivio.android.logging.BaseLogSink;
import com.zenrivio.android.logging.LogManager;
import com.zenrivio.android.logging.LogSink;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.debug.DebugSettings;
import com.zenrivio.wsstorage.SettingsStore;

import org.apache.http.impl.client.DefaultHttpClient;

public class MMSApplication extends BaseApplication {
    
	@Override
    public void onCreate() {
		// Read from DebugSettings under debuglog_enabled, defaulting to false when unset; the same
		// flag goes to both the sink and LogManager so the two agree.
		boolean enableASCore = isDebugLogEnabled();
        BaseLogSink headerBuilder = new AppLogSink(this);
       
        headerBuilder.setDebugEnabled(enableASCore);
        Logger.setSink((LogSink) headerBuilder);
        
        LogManager.init(this, enableASCore);
        
        // initial default client obj
        new DefaultHttpClient();

        try {
            // This will trigger loading AsyncTask class onto UI thread
            Class.forName("android.os.AsyncTask");
        }catch(ClassNotFoundException e){
            // ignore
        }
        
        // Called last, so the log sink, LogManager, the HTTP client class and AsyncTask are all in
        // place before the base class's onCreate runs.
        super.onCreate();
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(SettingsStore.getInstance(this).updateConfiguration(newConfig));
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        Runnable task = new Runnable() {
            public @Override void run() {
                onConfigurationChanged(getResources().getConfiguration());
            }
        };
        // The configuration pass is posted through TaskRunner instead of being run inline inside
        // onInitialized.
        TaskRunner.post(task);
    }
	
	@Override 
    protected FrameworkConfig createFrameworkConfig() {
        return new AppFrameworkConfig(this);
    }

    protected boolean isDebugLogEnabled() {
        return DebugSettings.getBoolean(this, "debuglog_enabled", false);
    }
}
