package com.zenrivio.status;

import android.app.Activity;

/**
 * The status of the screen a feature fragment sits on (its activity; whether it shows in the
 * status bar area). The home scanner makes one for its screen.
 */
public class StatusHelper {
    public StatusHelper(Activity activity, boolean inStatusBar) {
    }
}
