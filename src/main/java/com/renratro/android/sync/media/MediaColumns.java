package com.renratro.android.sync.media;

import android.provider.MediaStore;

/**
 * The columns read of a media item: its id, its name and, at index 2, the path of its file.
 */
public final class MediaColumns
{
	public static final String[] PROJECTION = new String[] { MediaStore.MediaColumns._ID,
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA };

	private MediaColumns()
	{
	}
}
