package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.helpers.AppUpdateChecker;

import java.util.Timer;

/**
 * Any action received, recognised or not, sets tokenReceived and wakes the waiting thread.
 */
public class AuthTokenReceiver extends BroadcastReceiver {
    final Object lock = new Object();
    public String storedAuthToken;
    public String receivedAuthToken;
    boolean tokenReceived;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Actions.ACTION_AUTH_TOKEN_STORED.equals(action)) {
            storedAuthToken = AppUpdateChecker.getAuthToken(context);

        } else if (Actions.ACTION_AUTH_TOKEN_RECEIVED.equals(action)) {
            receivedAuthToken = intent.getStringExtra("com.renratro.android.extra.auth.token");
        }

        synchronized (this.lock) {
            tokenReceived = true;
            this.lock.notify();
        }
    }

    /**
     * Blocks the caller until onReceive fires. A TokenTimeoutTask is scheduled for 180000 ms (3
     * minutes). Interrupts are swallowed. tokenReceived is never reset, so later calls return at
     * once.
     */
    public void waitForAuthToken() {
        Timer timeout = new Timer();
        timeout.schedule(new TokenTimeoutTask(this), 180000L);

        while (!tokenReceived) {
            try {
                synchronized (this.lock) {
                    // Rechecked under the lock so a notify sent before wait starts cannot be
                    // missed.
                    if (!this.tokenReceived) {
                        this.lock.wait();
                    }

                    else {
                        break;
                    }
                }

            } catch (InterruptedException e) {
                // keep waiting until the token arrives
            }
        }

        timeout.cancel();
    }
}
