/*
 * Reacts to device-admin broadcasts and keeps a count of failed unlock attempts. Enable and
 * disable events are handed to BackgroundWorker; each refreshes the cached admin state, and a
 * disable may first broadcast a lock command unless the app is uninstalling. Each failed unlock,
 * when the mugshot feature is licensed and switched on, adds one to "wrong_pwd_attempt" in the
 * "mugshot_shared_prefs" file. Once that count reaches the configured threshold, a snapshot
 * broadcast is sent and the count goes back to zero. A successful unlock also resets it, and
 * because the count lives in shared preferences it carries over from one broadcast to the next.
 */
package com.quavevex.suite.core;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class WSDeviceReceiver extends DeviceAdminReceiver {
    /**
     * Holds the attempt count only for the current onPasswordFailed call; it is reloaded from
     * shared preferences before use, so its initial zero never counts.
     */
    private int nNumberOfAttempts = 0;

	/**
     * Called when app receives a notification that Device admin has been
     * enabled.
     */
    @Override
    public void onEnabled(final Context context, final Intent intent) {
		// The work runs on the background worker rather than the broadcast thread; context and
		// intent are final so the anonymous runnable can capture them.
		BackgroundWorker.submit(new Runnable() {
          
			@Override
              public void run() {
                  WSDeviceReceiver.this.handleEnabled(context, intent);
              }
          });
	}

    /**
     * Runs on the worker thread for onEnabled and only re-reads the admin state.
     */
    public void handleEnabled(Context context, Intent intent) {
		DeviceAdminManager.getInstance(context).refreshAdminState();
	}

    /**
     * Called when app receives a notification that Device admin has been
     * disabled.
     */
    @Override
    public void onDisabled(final Context context, final Intent intent) {
		BackgroundWorker.submit(new Runnable() {
              
              @Override
              public void run() {
                  WSDeviceReceiver.this.handleDisabled(context, intent);
              }
          });
	}
    
	public void handleDisabled(Context context, Intent intent) {
		StateManager config = StateManager.getInstance(context);
          // The lock path runs only when the stored setting asks for it; the state refresh below
          // runs in every case.
          if(config.shouldLockOnAdminDisable()) {
              Logger.d("WSDeviceReceiver", "DeviceAdmin disabled");
              // When the app itself is uninstalling, losing admin is expected, so no lock is sent.
              // Instead the uninstalling flag is cleared 2000 ms later on the shared handler, so a
              // later disable is treated as a real one.
              if(!CommonPhoneUtils.isAppUninstalling()) {
            	  context.sendBroadcast(QuaveVexIntents.DEVICEADMIN_EXECUTE_LOCK.getIntentObj(context));
              }
              else {
            	// Time to reset the set app uninstalling
            	BackgroundWorker.getSharedHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Logger.d("WSDeviceReceiver", "reset the setAppUninstalling");
						CommonPhoneUtils.setAppUninstalling(false);// reset the setappuninstalling
					}
				}, 2000);
              }
          }

        // Runs after the lock decision, whatever the setting was.
        DeviceAdminManager.getInstance(context).refreshAdminState();
	}
	
    /**
     * Called when app receives a notification that Device admin password is
     * changed.
     */
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        // Whether a password is set is queried and logged only when admin is enabled and debug
        // logging is on.
        if(DeviceAdminManager.getInstance(context).isWSAdminEnabled() && Logger.isLoggable("WSDeviceReceiver", Log.DEBUG))
        {
            Logger.d("WSDeviceReceiver", "isPasswordSet "+ DeviceAdminManager.getInstance(context).isPasswordSet());
        }
        
        if(Logger.isLoggable("WSDeviceReceiver", Log.DEBUG))
        {
            Logger.d("WSDeviceReceiver", "Intent " + intent.getAction());
        }
        
        DeviceAdminManager.getInstance(context).refreshAdminState();
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        Logger.d("WSDeviceReceiver", "on Password Failed");

        int nNumberOfTries = 0;
        
        // Mugshot not subscribed case
        LicenseManager licenseMgr = new LicenseManager(context);
        // Without the mugshot licence feature, the method returns before any count is read or
        // written, so failures are not counted.
        if(!licenseMgr.isFeatureEnabled(context.getString(R.string.feature_mugshot))) {
            Logger.d("WSDeviceReceiver", "mugshot feature not enabled");
            return;
        }

        StateManager wsPrefsStore = StateManager.getInstance(context);
        boolean bSupportCaptureCam = ConfigManager.getInstance(
                context).isCaptureCamSupported();
        
        // On devices that support capture cam, the user's capture cam switch must also be on;
        // otherwise the method returns without counting.
        if (bSupportCaptureCam) {
            if (!wsPrefsStore.isCaptureCamEnabled()) {
                Logger.d("WSDeviceReceiver", "capture camera feature not enabled");
                return;
            }
        }       

        if (wsPrefsStore != null) {
           if(wsPrefsStore.isMugshotEnabled()) {
               SharedPreferences sharedPreferences = context.getSharedPreferences(
                       "mugshot_shared_prefs",
                       Context.MODE_PRIVATE);
               
               // user check for capture cam.. 
               if (bSupportCaptureCam) {
                   // The threshold comes from the per-user capture cam setting when supported, and
                   // otherwise from the MUGSHOT_WRONG_PWD_ATTEMPT config value.
                   nNumberOfTries = wsPrefsStore.getCaptureCamAttempts();
               } else {
                   ConfigManager  configMgr = ConfigManager.getInstance(context);
                   nNumberOfTries = configMgr
                           .getIntConfig(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
               }
               
               // The stored count defaults to 0 when absent, and this failure is added to it.
               nNumberOfAttempts = sharedPreferences.getInt(
                       "wrong_pwd_attempt", 0);
               nNumberOfAttempts = nNumberOfAttempts + 1;
               
               // A threshold of zero or below is treated as 1, so every failure triggers a
               // snapshot.
               if(nNumberOfTries <= 0) {
                   nNumberOfTries = 1;
               }
               
               // Example: with a threshold of 3 and a stored 2, the attempts become 3, so the
               // snapshot fires and 0 is stored; with a stored 1, the attempts become 2 and 2 is
               // stored.
               if(nNumberOfAttempts >= nNumberOfTries) {
                   Intent commandIntent = QuaveVexIntents.SNAPSHOT_CLICK
                           .getIntentObj(context);
                           commandIntent.putExtra("CommandInitiatorPrefs", 1);
                           context.sendBroadcast(commandIntent);
                           
                           if (Logger.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
                               Logger.d("WSDeviceReceiver", "on Password Failed "
                                       + nNumberOfTries + " Time");
                           }

                   // Reset the counter..
                   sharedPreferences
                           .edit()
                           .putInt("wrong_pwd_attempt",
                                   0).commit();
               } else {
                   if (Logger.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
                       Logger.d("WSDeviceReceiver", "on Password Failed Attempt "
                               + nNumberOfAttempts);
                   }
                   // commit() writes synchronously, so the next failure broadcast reads the
                   // updated count.
                   sharedPreferences
                           .edit()
                           .putInt("wrong_pwd_attempt",
                                   nNumberOfAttempts).commit();
               }             
           }
       }       
        
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Logger.d("WSDeviceReceiver", "on Password Succeeded");
        
        // Resetting the number of attempts to zero
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "mugshot_shared_prefs",
                Context.MODE_PRIVATE);
        // Resets the count even when mugshot is off or unlicensed, since no feature check is made
        // here.
        sharedPreferences
                .edit()
                .putInt("wrong_pwd_attempt", 0)
                .commit();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Returning null means no warning text is shown to the user when they ask to disable
        // admin.
        return null;
    }
}
