/*
 * Watches the system screen brightness by polling rather than by observing changes. register
 * starts a timer that reads the mode and level every five seconds and broadcasts them when either
 * differs from the last values seen. getCurrentSettings does the reading, converting the 0 to 255
 * system level to a percentage, and unregister stops the timer.
 */
package com.renratro.android.psscore.settingcontrollers.brightness;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the brightness settings and fires an intent
 * when a change is detected.
 */
public class BrightnessListenerService {
    /**
     * Action of the broadcast; BrightnessSettingController builds its intent filter from this same
     * string.
     */
    public final String mBrightnessChangedIntent = "com.renratro.android.fusion.Brightness_Changed";

    private Timer mTimer;
    /**
     * Starts as not automatic at level 0, so the first poll broadcasts unless the device already
     * reports exactly those values.
     */
    BrightnessSettings mLastState = new BrightnessSettings();

    public BrightnessListenerService() {

    }

    public void unregister() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = null;
    }

    public void register(final Context context) {
        mTimer = new Timer();
        // The first check runs at once, because the start date is now, then every 5000 ms on the
        // timer's own thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Check the settings, and if they are different than what we have on record,
                // send out a broadcast and and update our record to include the new settings
                BrightnessSettings newSettings = getCurrentSettings(context);
                if (mLastState.Brightness != newSettings.Brightness ||
                        mLastState.IsAutoBrightness != newSettings.IsAutoBrightness) {
                    Intent intent = new Intent(mBrightnessChangedIntent);
                    intent.putExtra("Brightness", newSettings.Brightness);
                    intent.putExtra("IsAutoBrightness", newSettings.IsAutoBrightness);
                    context.sendBroadcast(intent);
                    mLastState.Brightness = newSettings.Brightness;
                    mLastState.IsAutoBrightness = newSettings.IsAutoBrightness;
                }
            }
        }, new Date(), 5000);
    }

    public BrightnessSettings getCurrentSettings(Context context) {
        BrightnessSettings settings = new BrightnessSettings();
        ContentResolver contentResolver = context.getContentResolver();

        // A missing setting leaves its field at the default, false for the mode and 0 for the
        // level, and the other setting is still read.
        try {
            settings.IsAutoBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

        } catch (Settings.SettingNotFoundException e) {
        }

        try {
            int brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            settings.Brightness = BrightnessSettings.convertToPercentage(brightness);
        } catch (Settings.SettingNotFoundException e) {
        }

        return settings;
    }
}
