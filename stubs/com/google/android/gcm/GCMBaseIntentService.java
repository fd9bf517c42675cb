// Stand-in for the legacy push library's intent service (not on Maven Central): dispatches registration results and messages to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
    protected GCMBaseIntentService()
    {
        super("GCMIntentService");
    }

    protected String[] getSenderIds(Context context)
    {
        return new String[0];
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (registrationId != null)
            {
                onRegistered(context, registrationId);
            }
            else if (unregistered != null)
            {
                onUnregistered(context, unregistered);
            }
            else if (error != null && !("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error)))
            {
                // When onRecoverableError accepts a SERVICE_NOT_AVAILABLE error, this stub drops
                // it, unlike the push library, which schedules a registration retry with backoff.
                onError(context, error);
            }
        }
        else if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
        {
            if ("deleted_messages".equals(intent.getStringExtra("message_type")))
            {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            }
            else
            {
                onMessage(context, intent);
            }
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total)
    {
    }

    public abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId)
    {
        return true;
    }
}
