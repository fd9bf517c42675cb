package com.renratro.android.app.resources;

import android.content.Context;

/**
 * Releases what a screen held while it showed; the survey screens call it when they leave.
 * No resource is held for them in this build, so there is nothing to free.
 */
public final class ResourceManager
{
    private ResourceManager()
    {
    }

    public static void release(Context context)
    {
    }
}
