package com.renratro.android.pss.receiver;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.psscore.trackers.ActiveApplicationTrackerService;

/**
 * Keeps ActiveApplicationTrackerService running only while the screen is on: it starts on
 * screen-on and stops on screen-off.
 */
public class ApplicationTrackerScreenStateChangeReceiver extends ScreenStateChangeReceiver {
    @Override
    protected void onScreenOn(Context context) {
        context.startService(new Intent(context, ActiveApplicationTrackerService.class));
    }

    @Override
    protected void onScreenOff(Context context) {
        context.stopService(new Intent(context, ActiveApplicationTrackerService.class));
    }
}
