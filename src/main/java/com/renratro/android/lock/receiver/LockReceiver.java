package com.renratro.android.lock.receiver;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.lock.control.LockActivator;

/** The lock's part of the alarm receiver: a retry alarm on a locked device brings the lock back. */
public class LockReceiver {
    public void handleAlarm(Context context) {
        if (ActionCounter.isLocked(AppSettings.getInstance(context).getDeviceState())) {
            LockActivator.startLock(context);
        }
    }
}
