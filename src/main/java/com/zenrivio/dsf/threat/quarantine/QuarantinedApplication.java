package com.zenrivio.dsf.threat.quarantine;

import android.graphics.drawable.Drawable;

/**
 * An app held in quarantine (disabled) because of the threat it carries.
 */
public class QuarantinedApplication {
    public final String packageName;
    public String versionName;
    public String applicationLabel;
    public Drawable applicationIcon;
    public QuarantineManager.QuarantinedThreat quarantinedThreat;

    public QuarantinedApplication(String packageName) {
        this.packageName = packageName;
    }
}
