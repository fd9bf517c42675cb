package com.renratro.android.sync.observer;

import android.content.Context;

import com.renratro.android.sync.models.MediaType;

/**
 * The realtime sync's watch of the images or the videos.
 */
public class MediaTypeObserver extends MediaObserver
{
    public MediaTypeObserver(Context context, MediaType type)
    {
        super(context, type.getUri());
    }
}
