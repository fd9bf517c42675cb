// Stand-in for the legacy push library's receiver (not on Maven Central): hands each push intent to the app's push intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
        if (isOrderedBroadcast())
        {
            setResult(-1, null, null);
        }
    }

    protected String getGCMIntentServiceClassName(Context context)
    {
        return context.getPackageName() + ".GCMIntentService";
    }
}
