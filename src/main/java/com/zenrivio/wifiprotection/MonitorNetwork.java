/*
 * Runs one network check each time the service is started, then schedules an alarm that starts it
 * again, which forms a repeating loop. The loop continues only while web protection is on and
 * alarmEnabled is true. A single static NetworkMonitor is created lazily and shared with
 * stopMonitoring. The delay comes from configuration, clamped to between 1 and 60 seconds.
 */
package com.zenrivio.wifiprotection;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.AlarmHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import java.io.FileNotFoundException;

public class MonitorNetwork extends IntentService {

    private static NetworkMonitor monitor;
    private static boolean alarmEnabled = true;
    
    public MonitorNetwork() {
        super("MonitorNetwork");
    }

    /**
     * Clamps the configured seconds and converts them to milliseconds: 90 becomes 60000, 0 or -5
     * becomes 1000, and 15 becomes 15000.
     */
    private long getIntervalMillis() {
       
        ConfigManager configMgr = ConfigManager.getInstance(getApplicationContext());
        long duration = configMgr.getIntConfig(ConfigManager.Configuration.WIFI_SECURITY_OAS_ARP_INTERVAL);
        if(duration > 60) {
            duration = 60;
        }
        else if(duration <= 0) {
            duration = 1;
        }

        return duration * 1000;
    }
    
    private void scheduleAlarm() {
    	AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(getApplicationContext().ALARM_SERVICE);

    	long triggerAtTime = SystemClock.elapsedRealtime() + getIntervalMillis();

    	// A fixed request code and an identical Intent make getService return the same
    	// PendingIntent on every call.
    	final int requestCode = 0;

    	PendingIntent pendingIntent;

    	// From Android S, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
    	// there.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

    		pendingIntent = PendingIntent.getService(getApplicationContext(), requestCode, new Intent(getApplicationContext(), MonitorNetwork.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    	} else {

    		pendingIntent = PendingIntent.getService(getApplicationContext(), requestCode, new Intent(getApplicationContext(), MonitorNetwork.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	}

    	// ELAPSED_REALTIME counts time since boot and does not wake a sleeping device.
    	AlarmHelper.setAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME, triggerAtTime, pendingIntent);
    }

    @Override
    protected synchronized void onHandleIntent(Intent intent) {

        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());

        // Returning here skips the finally block's rescheduling, so the loop stops until the
        // service is started again.
        if(!settingsStore.isWebProtectionOn()) {
            return;
        }

        try {
            if(monitor == null) {
                monitor = new NetworkMonitor();
            }
            monitor.checkNetwork(getApplicationContext());
        }
        catch(FileNotFoundException ex) {
            if(Logger.isLoggable("MonitorNetwork", Log.WARN)) {
                Logger.e("MonitorNetwork", "Caught FileNotFoundException [" + ex.toString() + "]");
            }
        }
        catch(Exception ex) {
            if(Logger.isLoggable("MonitorNetwork", Log.WARN)) {
                Logger.e("MonitorNetwork", "Caught exception [" + ex.toString() + "]");
            }
        }
        finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if(alarmEnabled) {
                    scheduleAlarm();
                }
            }
        }
    }

    /**
     * Stops the current monitor but does not cancel the alarm; disableAlarm stops rescheduling.
     */
    synchronized public static void stopMonitoring() {
        if(monitor != null)
            monitor.stop();
    }
    
    /**
     * Takes effect in the next finally block, so an alarm that is already scheduled still fires
     * once.
     */
    public static void disableAlarm() {
    	alarmEnabled = false;
    }
    
    public static void enableAlarm() {
    	alarmEnabled = true;
    }
}
