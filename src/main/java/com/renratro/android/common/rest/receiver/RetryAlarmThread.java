package com.renratro.android.common.rest.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renratro.android.common.rest.NotificationRegistrar;

import java.io.IOException;

/**
 * Sends a notification registration again when its retry alarm goes off: the alarm's intent
 * carries the registration id. The broadcast is kept open until the send ends.
 */
public class RetryAlarmThread extends Thread
{
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final BroadcastReceiver.PendingResult pendingResult;
    private final Intent intent;
    private final Context context;

    public RetryAlarmThread(BroadcastReceiver receiver, Intent intent, Context context)
    {
        this.pendingResult = receiver.goAsync();
        this.intent = intent;
        this.context = context.getApplicationContext();
    }

    @Override
    public void run()
    {
        try
        {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (registrationId != null)
            {
                NotificationRegistrar.getInstance(context).register(registrationId);
            }
        }
        catch (IOException e)
        {
            Log.w("RetryAlarmThread", "notification registration failed again", e);
        }
        finally
        {
            if (pendingResult != null)
            {
                pendingResult.finish();
            }
        }
    }
}
