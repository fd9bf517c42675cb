package com.renratro.android.wipe.task;

import android.content.Context;

import com.renratro.android.wipe.callback.WipeTaskListener;

/**
 * Wipe category 64: the videos.
 */
public class StringListToken extends WipeTask
{
    public StringListToken(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        deleteMedia("videos", android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }
}
