/*
 * Uploads one file as the raw body of an HTTP POST to the configured server URL plus a path,
 * streaming it in 8 KB chunks, and reports success only on status 200.
 */
package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a file of this device to the command server, under the given path of its address.
 */
public class FileUploader {

	/** @return whether the server took it */
	public static boolean post(Context context, String path, String contentType, File file) throws IOException {
		String server = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
		// The path is appended to the server URL with no separator, and the device id and file
		// name are added to the query as they are.
		HttpURLConnection conn = (HttpURLConnection) new URL(server + path + "?d="
				+ DeviceHelper.getDeviceId(context) + "&n=" + file.getName()).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			}
			// Any status other than 200, such as 201 or 204, counts as refused; stream and HTTP
			// errors throw IOException to the caller.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			conn.disconnect();
		}
	}
}
