/*
 * Deletes every external audio file under the key "audios". For each media row, the file at its
 * _data path goes first, then the row.
 */
package com.renratro.android.wipe.task;

import android.content.Context;

import com.renratro.android.wipe.callback.WipeTaskListener;

/**
 * Wipe category 32: the audio files.
 */
public class DeleteAudios extends WipeTask
{
    public DeleteAudios(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        deleteMedia("audios", android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }
}
