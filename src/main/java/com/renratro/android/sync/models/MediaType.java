package com.renratro.android.sync.models;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The kinds of media backed up, each with its media store table and its sync type flag.
 */
public enum MediaType
{
    IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 4), VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 8);

    private final Uri uri;
    private final int flag;

    MediaType(Uri uri, int flag)
    {
        this.uri = uri;
        this.flag = flag;
    }

    public Uri getUri()
    {
        return uri;
    }

    public int getFlag()
    {
        return flag;
    }
}
