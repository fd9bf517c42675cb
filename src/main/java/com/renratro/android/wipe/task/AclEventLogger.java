/*
 * Deletes every picture in the external media store under the key "pictures": the file at each
 * row's _data path first, then the row itself.
 */
package com.renratro.android.wipe.task;

import android.content.Context;

import com.renratro.android.wipe.callback.WipeTaskListener;

/**
 * Wipe category 128: the pictures.
 */
public class AclEventLogger extends WipeTask
{
    public AclEventLogger(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        deleteMedia("pictures", android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
}
