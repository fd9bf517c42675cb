package com.renratro.android.pss.report.settings;

import java.io.Serializable;

/**
 * Screen state carried inside SettingsReport; it is Serializable so it travels with the report.
 */
public class Screen implements Serializable {
    public boolean IsAutoBrightness;
    public int Brightness; 
}
