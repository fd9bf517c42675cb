/*
 * Calls the support service's notification endpoints for this device, building each URL from the
 * configured API base, the device identifier and a suffix. search reads the whole response body
 * and parses it with Gson; markOpened sends an empty POST. Both log failures and swallow them,
 * returning null or false.
 */
package com.renratro.android.pss.notification;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.pss.notification.models.PssInAppNotificationSearchResult;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The support data service's in-app notifications of this device: the search and the report that
 * one was opened.
 */
public final class InAppNotificationApi
{
	private static final Logger logger = LoggerFactory.getLogger(InAppNotificationApi.class);
	/**
	 * Dates in the response are parsed with exactly this pattern.
	 */
	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();

	private InAppNotificationApi()
	{
	}

	/** The device's notifications (all, or the unread ones only); null when the service can't be had. */
	public static PssInAppNotificationSearchResult search(Context context, boolean unreadOnly)
	{
		try
		{
			// The suffix is, for example, ?unreadOnly=true, appended to .../notifications.
			HttpURLConnection connection = open(context, "?unreadOnly=" + unreadOnly);
			try
			{
				// Any status other than 200 gives null, the same as a failure, and the finally
				// block still disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; )
				{
					body.write(buffer, 0, read);
				}
				in.close();
				return GSON.fromJson(body.toString(StandardCharsets.UTF_8.name()), PssInAppNotificationSearchResult.class);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			logger.warn("In-app notification search failed: " + e);
			return null;
		}
	}

	/** Tells the service the notification was opened; true when it took it. */
	public static boolean markOpened(Context context, String channelMessageId)
	{
		try
		{
			HttpURLConnection connection = open(context, "/" + channelMessageId + "/opened");
			try
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.getOutputStream().close();
				// Writing and closing the empty body before reading the status sends the request.
				// Any 2xx counts as taken: 204 gives 204/100 = 2, so true, while 302 gives 3, so
				// false.
				return connection.getResponseCode() / 100 == 2;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			logger.warn("Marking notification " + channelMessageId + " opened failed: " + e);
			return false;
		}
	}

	private static HttpURLConnection open(Context context, String rest) throws Exception
	{
		ConfigurationUris uris = ServiceFactory.getInstance().getService(ConfigurationUris.class);
		// For instance api/v1/devices/<id>/notifications/<channelMessageId>/opened.
		String path = "api/v1/devices/" + ActionCounter.getDeviceIdentifier(context) + "/notifications" + rest;
		return (HttpURLConnection) new URL(uris.createApiUri(path)).openConnection();
	}
}
