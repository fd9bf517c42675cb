/*
 * Stores in-app notifications as Gson JSON in a private preferences file keyed by channel message
 * id, and caches each one's page as a file named by the id's hash. Saving and deleting commit
 * synchronously, and deleting also removes the cached page. cache downloads to a .part file and
 * renames it into place, so isCached sees only complete pages.
 */
package com.renratro.android.pss.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The in-app notifications kept on the device, by channel message id, and their pages cached in
 * the app's files.
 */
public class NotificationRepository
{
	private static final Logger logger = LoggerFactory.getLogger(NotificationRepository.class);
	private static final Gson GSON = new Gson();
	private final Context context;
	private final SharedPreferences prefs;

	public NotificationRepository(Context context)
	{
		this.context = context.getApplicationContext();
		this.prefs = this.context.getSharedPreferences("in_app_notifications", Context.MODE_PRIVATE);
	}

	public InAppNotification get(String channelMessageId)
	{
		String json = prefs.getString(channelMessageId, null);
		// A missing id gives null.
		return json == null ? null : GSON.fromJson(json, InAppNotification.class);
	}

	public void save(InAppNotification n)
	{
		// A later save with the same id overwrites the earlier entry.
		prefs.edit().putString(n.channelMessageId, GSON.toJson(n)).commit();
	}

	public void delete(String channelMessageId)
	{
		prefs.edit().remove(channelMessageId).commit();
		cacheFile(channelMessageId).delete();
	}

	public List<InAppNotification> getAll()
	{
		List<InAppNotification> all = new ArrayList<InAppNotification>();
		for (String id : getChannelMessageIds())
		{
			all.add(get(id));
		}
		return all;
	}

	public List<String> getChannelMessageIds()
	{
		// The keys come back in no fixed order.
		return new ArrayList<String>(prefs.getAll().keySet());
	}

	public boolean isCached(InAppNotification n)
	{
		return cacheFile(n.channelMessageId).exists();
	}

	/** Downloads the notification's page into the cache; false when it could not be had. */
	public boolean cache(Context context, InAppNotification n)
	{
		File file = cacheFile(n.channelMessageId);
		File part = new File(file.getPath() + ".part");
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(n.url).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// A non-200 status returns before the .part file is created.
					return false;
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try
				{
					byte[] buffer = new byte[8192];
					for (int read; (read = in.read(buffer)) != -1; )
					{
						out.write(buffer, 0, read);
					}
				}
				finally
				{
					out.close();
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
			// The page counts as cached only once the rename succeeds; a failed rename returns
			// false.
			return part.renameTo(file);
		}
		catch (Exception e)
		{
			logger.warn("Failed to cache notification " + n.channelMessageId + ": " + e);
			// Removes a partly written file so a retry starts clean.
			part.delete();
			return false;
		}
	}

	private File cacheFile(String channelMessageId)
	{
		File dir = new File(context.getCacheDir(), "in_app_notifications");
		dir.mkdirs();
		// An id whose hashCode is 255 maps to the file ff; the directory is created on each call
		// if it is missing.
		return new File(dir, Integer.toHexString(channelMessageId.hashCode()));
	}
}
