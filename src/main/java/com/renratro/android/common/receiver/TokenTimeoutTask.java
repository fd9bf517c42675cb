/*
 * Timer task that takes AuthTokenReceiver's lock, sets tokenReceived and notifies one waiter. This
 * wakes a thread waiting on that lock even though no token arrived.
 */
package com.renratro.android.common.receiver;

import java.util.TimerTask;

/**
 * Ends AuthTokenReceiver's wait when no token came in time.
 */
final class TokenTimeoutTask extends TimerTask
{
    private final AuthTokenReceiver receiver;

    TokenTimeoutTask(AuthTokenReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void run()
    {
        synchronized (receiver.lock)
        {
            receiver.tokenReceived = true;
            receiver.lock.notify();
        }
    }
}
