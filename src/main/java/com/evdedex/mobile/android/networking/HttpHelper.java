/*
 * Sends chat events to the server as JSON POSTs from one background worker thread, and also offers
 * static one-shot POST and GET helpers. Callers start the worker with SendEventPostRequest and
 * then queue events through addNewEvent. The worker takes each event in order, posts it to the
 * base URL plus the event's path, and calls the event's success or error hook. A shared
 * AtomicBoolean gates both sides: events are dropped while it is false, and shutdown clears it and
 * interrupts the worker.
 */
package com.evdedex.mobile.android.networking;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatEvent;
import com.evdedex.mobile.android.service.ServiceHelper;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

import org.json.JSONException;

public class HttpHelper
{
	/**
	 * Format string whose %s takes the chat host, giving a base URL for SendEventPostRequest.
	 */
	public static String CHAT_BASE_URL = "https://%s/api/v2/chat/";

	/**
	 * Unbounded FIFO shared between addNewEvent as producer and the worker thread as consumer.
	 */
	BlockingQueue<ChatEvent> events;
	private Thread clientThread;
	boolean running;
	/**
	 * True only while the worker loop runs; it is set inside the thread, so events added before
	 * the thread starts are dropped.
	 */
	AtomicBoolean isClientThreadRunning;

	public HttpHelper()
	{
		events = new LinkedBlockingQueue<ChatEvent>();
		running = true;
		isClientThreadRunning = new AtomicBoolean(false);
	}

	public void SendEventPostRequest(final String chatBaseUrl)
	{
		Runnable clientRunnable = new Runnable()
		{

			@Override
			public void run()
			{
				isClientThreadRunning.set(true);

				while(isClientThreadRunning.get())
				{
					ChatEvent chatEvent = null;
					try
					{
						// Blocks until an event arrives, and an interrupt is the only way out of
						// this wait.
						chatEvent = events.take();

					}
					catch(InterruptedException ex)
					{
						// An interrupt ends the worker only once shutdown has cleared the flag;
						// any other interrupt is logged and the wait resumes.
						if(!isClientThreadRunning.get())
						{
							if(LPMobileLog.isDebug())
								LPMobileLog.d("Exit thread - InterruptedException in SendEventPostRequest thread with running = " + running);

							isClientThreadRunning.set(false);
							ChatConnectionHandler.setChatConnectionState(3);
							break;
						}
						else
						{
							LPMobileLog.d(ex);
							continue;
						}
					}

					try
					{
						String postBodyStr = chatEvent.getPostBody();

						if(LPMobileLog.isDebug())
							LPMobileLog.d("<CHAT REQUEST> url: " + chatEvent.getUrl() + ", PostBody: " + postBodyStr);

						// No visitor id is passed, so the event's own cookie header is the one
						// sent.
						HttpResponse resp = sendPostRequest(chatBaseUrl, chatEvent.getUrl(), postBodyStr, chatEvent.getCookieHeader(), null);
						int actualStatusCode = resp.getStatusLine().getStatusCode();

						// Any other status, such as 204 or 302, goes to the error hook.
						if(actualStatusCode == 200)
						{
							chatEvent.doOnSuccess();
						}
						else
						{
							LPMobileLog.e("<CHAT RESPONSE - sendChatMessage> ERROR response to event: " + chatEvent.getPostBody() + ", with status code: " + actualStatusCode);
							chatEvent.doOnError();
						}
					}
					catch(IOException e)
					{
						LPMobileLog.e(e);
						chatEvent.doOnError();
					}
					catch(JSONException e)
					{
						LPMobileLog.e(e);
						chatEvent.doOnError();
					}
				}
				if(LPMobileLog.isDebug())
					LPMobileLog.d("Exit SendEventPostRequest thread with running = " + isClientThreadRunning.get());

				isClientThreadRunning.set(false);
			}
		};

		clientThread = new Thread(clientRunnable);
		clientThread.start();
	}

	public void addNewEvent(ChatEvent chatEvent)
	{
		// Events are not buffered for later; when the worker is not running they are logged and
		// discarded.
		if(isClientThreadRunning.get() && chatEvent != null)
		{
			if(LPMobileLog.isDebug())
				LPMobileLog.d("Adding packet " + chatEvent.getUrl() + "; queued=" + events.size());

			events.add(chatEvent);
		}
		else
			LPMobileLog.i("Failed to add new event - connection to server is closed");

	}

	public void shutdown()
	{
		running = false;
		if(clientThread != null)
		{
			clientThread.interrupt();
			isClientThreadRunning.set(false);
		}
	}

	/**
	 * Posts postBody as UTF-8 JSON to domain + url with a fresh client on each call. A non-empty
	 * visitorID replaces any cookie header, so cookieHeader a=1 with visitorID 42 sends only
	 * visitor_id=42.
	 */
	public static HttpResponse sendPostRequest(String domain, String url, String postBody, String cookieHeader, String visitorID) throws IOException
	{
		HttpClient client = new DefaultHttpClient();
		String postURL = domain + url;

		HttpPost post = new HttpPost(postURL);
		post.addHeader(new BasicHeader("Content-type", "application/json"));
		post.addHeader(new BasicHeader("X-EvdedexMobile-Capabilities", "account-skills"));
		if(!ServiceHelper.isEmpty(cookieHeader))
			post.addHeader(new BasicHeader("Cookie", cookieHeader));

		if(!ServiceHelper.isEmpty(visitorID))
			post.setHeader("Cookie", "visitor_id=" + visitorID);

		post.setEntity(new StringEntity(postBody, "UTF-8"));

		if(LPMobileLog.isDebug())
			LPMobileLog.d("<SEND POST REQUEST> Request URl: " + postURL + ", Post Body: " + postBody);

		HttpResponse _resp = client.execute(post);
		if(LPMobileLog.isDebug())
			LPMobileLog.d("<SEND POST REQUEST> Request URl: " + postURL + ", Response: " + _resp.getStatusLine().getStatusCode());
		return _resp;
	}

	public static HttpResponse sendGetRequest(String urlStr) throws IOException
	{
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(urlStr);

		if(LPMobileLog.isDebug())
			LPMobileLog.d("<SEND GET REQUEST> Request URl: " + urlStr);

		HttpResponse _resp = client.execute(get);

		if(LPMobileLog.isDebug())
			LPMobileLog.d("<SEND GET REQUEST> Request URl: " + urlStr + ", Response: " + _resp.getStatusLine().getStatusCode());

		return _resp;
	}
}
