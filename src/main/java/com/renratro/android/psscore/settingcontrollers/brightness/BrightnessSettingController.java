/*
 * Exposes screen brightness as a named setting: it reads the current state from the listener
 * service, applies a new state by writing the system brightness mode and level, and rebuilds a
 * state from broadcasts that carry the service's brightness-changed action. An incoming state of
 * any shape is mapped onto BrightnessSettings by field name. In manual mode a percentage is
 * clamped and converted to device units before it is written. A SecurityException on any write is
 * logged and reported as false.
 */
package com.renratro.android.psscore.settingcontrollers.brightness;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.renratro.android.psscore.settingcontrollers.SettingController;
import com.google.gson.Gson;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class BrightnessSettingController implements SettingController {
    public static final Logger mLogger = LoggerFactory.getLogger(BrightnessSettingController.class);

    public static final String mSettingName = "brightness";

    private Context mContext;

    private BrightnessListenerService mBrightnessListenerService;

    public BrightnessSettingController(Context context, BrightnessListenerService brightnessListenerService) {
        mContext = context;
        mBrightnessListenerService = brightnessListenerService;
    }

    public Object getState() {
        return mBrightnessListenerService.getCurrentSettings(mContext);
    }

    public boolean setState(Object stateJsonTree) {
        Gson gson = new Gson();
        // Serializes the object to a JSON tree and reads it back, so a map or any object with
        // fields named IsAutoBrightness and Brightness becomes a BrightnessSettings.
        BrightnessSettings newState = gson.fromJson(gson.toJsonTree(stateJsonTree), BrightnessSettings.class);

        ContentResolver contentResolver = mContext.getContentResolver();

        // In automatic mode only the mode is written and any Brightness value is ignored.
        if (newState.IsAutoBrightness) {
            try {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } catch (SecurityException e) {
                mLogger.info("Application is not preloaded.  Permission to change brightness mode was denied", e);
                return false;
            }
        } else {
            // Clamps to 1..100, so 0 becomes 1 and 150 becomes 100, giving device values from 2
            // (1*255/100) to 255.
            int percentBrightness = (newState.Brightness < 1 ? 1 : (newState.Brightness > 100 ? 100 : newState.Brightness));
            int deviceUnitsBrightness = BrightnessSettings.convertToDeviceUnits(percentBrightness);

            try {
                // Both writes share one catch, so if the level write is denied the mode has
                // already been switched to manual.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, deviceUnitsBrightness);
            } catch (SecurityException e) {
                mLogger.info("Application is not preloaded.  Permission to change brightness or brightness mode was denied", e);
                return false;
            }
        }

        // Reports success only when the settings were written
        return true;
    }

    public IntentFilter getIntentFilter() {
        // Only broadcasts with the listener service's action string are matched.
        return new IntentFilter(mBrightnessListenerService.mBrightnessChangedIntent);
    }

    public boolean isAvailable() {
        return true;
    }

    public Object getStateFromIntent(Intent intent) {
        BrightnessSettings settings = new BrightnessSettings();
        // Missing extras fall back to manual mode with brightness 0.
        settings.IsAutoBrightness = intent.getBooleanExtra("IsAutoBrightness", false);
        settings.Brightness = intent.getIntExtra("Brightness", 0);

        return settings;
    }

    public String getSettingName() {
        return mSettingName;
    }

    public void close() throws IOException {
    }
}
