/*
 * Holds a brightness mode and level and converts between percent and a 0–255 device scale; integer
 * division truncates, so 50% becomes 127, which converts back to 49%.
 */
package com.renratro.android.psscore.settingcontrollers.brightness;

public class BrightnessSettings {
    public boolean IsAutoBrightness;
    public int Brightness;

    public static int convertToPercentage(int brightness) {
        int physicalUnits = 255;
        return (brightness * 100) / physicalUnits;
    }

    public static int convertToDeviceUnits(int percentBrightness) {
        int physicalUnits = 255;
        return (percentBrightness * physicalUnits) / 100;
    }
}
