package com.renratro.android.common.application;

import android.content.Context;

import com.renratro.android.app.util.ActionCounter;

/**
 * The secondary (genesis) notification registration at start, off the main thread: it asks the
 * account server for its pending actions, which also tells it the push token in use.
 */
class RegistrationThread extends Thread
{
    private final Context context;
    private final String gcmToken;

    RegistrationThread(BaseApplication application, Context context, String gcmToken)
    {
        super("RegistrationThread");
        this.context = context;
        this.gcmToken = gcmToken;
    }

    @Override
    public void run()
    {
        ActionCounter.pollGenesis(context);
    }
}
