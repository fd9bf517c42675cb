package com.ixsarix.managers;

import android.content.Context;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.utils.FileUploader;

import java.io.File;
import java.io.IOException;

/**
 * Sends the photos taken on wrong PINs to the command server ("snapshot") and deletes each one the
 * server took.
 */
public class SnapshotUploader {

	public static void upload(Context context) {
		File[] photos = new File(context.getFilesDir(), "snapshots").listFiles();
		if (photos == null) {
			return;
		}
		for (File photo : photos) {
			try {
				if (FileUploader.post(context, "snapshot", "image/jpeg", photo)) {
					photo.delete();
				}
			} catch (IOException e) {
				Logger.e("SnapshotUploader", "Photo not sent", e);
				return;
			}
		}
	}
}
