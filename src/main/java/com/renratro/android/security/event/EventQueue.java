package com.renratro.android.security.event;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import net.sf.microlog.core.Logger;

/**
 * The events waiting to go to the server, kept in a file of the app, one "type TAB event" a line.
 */
public class EventQueue {
	private static EventQueue instance;

	private final File file;

	private EventQueue(File file) {
		this.file = file;
	}

	public static synchronized EventQueue getInstance(Context context) throws IOException {
		File dir = context.getApplicationContext().getFilesDir();
		if (instance == null || !dir.equals(instance.file.getParentFile())) {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("No directory for the event queue: " + dir);
			}
			instance = new EventQueue(new File(dir, "event_queue"));
		}
		return instance;
	}

	public synchronized void add(String type, String event) throws IOException {
		Writer writer = new FileWriter(file, true);
		try {
			writer.write(type + '\t' + event.replace('\n', ' ') + '\n');
		} finally {
			writer.close();
		}
	}

	public static void logAddFailure(Logger logger, String event, IOException e) {
		logger.error("Failed to add event to the queue: " + event, e);
	}

	/** Takes the oldest event off the queue; null when the queue is empty. */
	public synchronized QueuedEvent poll() throws IOException {
		if (!file.exists()) {
			return null;
		}
		java.util.List<String> lines = java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
		if (lines.isEmpty()) {
			return null;
		}
		String[] first = lines.remove(0).split("\t", 2);
		java.nio.file.Files.write(file.toPath(), lines, java.nio.charset.StandardCharsets.UTF_8);
		return new QueuedEvent(new EventDispatcher(first[0]), first.length > 1 ? first[1] : "");
	}

	/** An event that could not be sent this time goes back on the queue for the next; true once it is there. */
	public synchronized boolean markProcessed(QueuedEvent event, Context context) throws IOException {
		for (String payload : event.getPayload()) {
			add(event.getDispatcher().getEventType(), payload);
		}
		return true;
	}

	/** Hands the queued events to the event service, which sends them to the server. */
	public void sendCachedEvents(Context context) {
		context.startService(new android.content.Intent("push_scheduled_events_action").setClass(context, EventHandlerService.class));
	}

	// Retry queue
	/** Puts events of the type back on the queue, for the dispatcher of that type to send. */
	public synchronized void enqueue(String type, EventDispatcher dispatcher, java.util.List<String> payload) throws IOException {
		for (String event : payload) {
			add(type, event);
		}
	}

	// App events
	public void enqueue(String type, String event) throws IOException {
		add(type, event);
	}

	public static void logEnqueueFailure(Logger logger, String event, IOException e) {
		logAddFailure(logger, event, e);
	}
}
