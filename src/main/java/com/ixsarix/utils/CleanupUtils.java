package com.ixsarix.utils;

import android.content.Context;

import java.io.File;

/**
 * What a disconnected device must not keep of the anti-theft part: a shown lock and the photos taken.
 */
public class CleanupUtils {

	public static void cleanup(Context context) {
		context.stopService(QuaveVexIntents.LOCK.getIntentObj(context));
		File[] photos = new File(context.getFilesDir(), "snapshots").listFiles();
		if (photos != null) {
			for (File photo : photos) {
				photo.delete();
			}
		}
	}
}
