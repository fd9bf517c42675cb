/*
 * Launcher entry that broadcasts an app-start action, records a setup-source extra and hands off
 * to SplashActivity. A StartupManager created in onCreate follows onStart, onStop and onDestroy,
 * each time after the superclass has run. A startup callback is registered statically on
 * StartupManager.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renratro.android.common.ui.v1.activity.ZeroActivity;
import com.renratro.android.verizon.vmsp.manager.StartupManager;

/**
 * This class extends {@link ZeroActivity} and serves as the home activity and 'proxy' to
 * {@link SplashActivity}.
 */
public class MainActivity extends ZeroActivity {

    private StartupManager startupManager;
    private int setupSource;

    @Override
    protected Class<? extends Activity> getNextActivityClass() {
        return SplashActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sendBroadcast(new Intent("com.renratro.android.verizon.vmsp.intent.action.APP_START"));

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // Read before super.onCreate, so setupSource is already set if prepareLaunchIntent
            // runs during it.
            setupSource = extras.getInt("app_setup_from_notification");
        }

        super.onCreate(savedInstanceState);

        this.startupManager = new StartupManager(this);
        // The manager is created after the superclass is set up and receives the saved state.
        this.startupManager.onCreate(savedInstanceState);

        StartupManager.setStartupCallback(new StartupCallback(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.startupManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.startupManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.startupManager.onDestroy();
    }
    
    /**
     * Only the value 5 is forwarded; any other value, including 0 when the extra is missing, adds
     * nothing to the intent.
     */
    @Override
    protected void prepareLaunchIntent(Intent intent){
        // Pass the notification setup source on to the next activity
        if (setupSource == 5)
            intent.putExtra("app_setup_from_notification", 5);
    }

}
