package com.renratro.android.mts.components;

import android.content.Context;

import com.renratro.android.security.event.EventQueue;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import java.io.IOException;

/**
 * Hands the queued events to the event service, which sends them to the server.
 */
public class EventUploader {
	private static final Logger logger = LoggerFactory.getLogger(EventUploader.class);

	private final Context context;

	EventUploader(Context context) {
		this.context = context;
	}

	public void upload() {
		try {
			EventQueue.getInstance(context).sendCachedEvents(context);
		} catch (IOException e) {
			logger.error("Cannot open the event queue", e);
		}
	}
}
