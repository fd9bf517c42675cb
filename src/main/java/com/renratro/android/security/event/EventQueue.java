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
		if (instance == null) {
			File dir = context.getApplicationContext().getFilesDir();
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
}
