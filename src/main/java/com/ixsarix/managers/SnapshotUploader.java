package com.ixsarix.managers;

import android.content.Context;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.DeviceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the photos taken on wrong PINs to the command server ("snapshot" under its address) and
 * deletes each one the server took.
 */
public class SnapshotUploader {

	public static void upload(Context context) {
		File[] photos = new File(context.getFilesDir(), "snapshots").listFiles();
		if (photos == null) {
			return;
		}
		String server = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
		for (File photo : photos) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(server + "snapshot?d="
						+ DeviceHelper.getDeviceId(context) + "&n=" + photo.getName()).openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "image/jpeg");
				try (InputStream in = new FileInputStream(photo); OutputStream out = conn.getOutputStream()) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				}
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					photo.delete();
				}
				conn.disconnect();
			} catch (IOException e) {
				Logger.e("SnapshotUploader", "Photo not sent", e);
				return;
			}
		}
	}
}
