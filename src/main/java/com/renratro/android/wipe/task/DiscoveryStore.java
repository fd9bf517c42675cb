package com.renratro.android.wipe.task;

import android.content.Context;

import com.renratro.android.wipe.callback.WipeTaskListener;

/**
 * Wipe category 4: the text messages.
 */
public class DiscoveryStore extends WipeTask
{
    public DiscoveryStore(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        deleteRows("sms", android.net.Uri.parse("content://sms"), "_id");
    }
}
