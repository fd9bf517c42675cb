package com.ixsarix.backup.reminder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The backup reminder: when it is due, its observers hear of it.
 */
public class BackupReminderManager {

	/** Hears a due backup reminder. */
	public interface Observer {
		void onBackupReminder();
	}

	private static BackupReminderManager sInstance;
	private final List<Observer> mObservers = new ArrayList<Observer>();

	public static synchronized BackupReminderManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BackupReminderManager();
		}
		return sInstance;
	}

	/** A fresh start: the observers of an earlier start are dropped. */
	public synchronized void initialize() {
		mObservers.clear();
	}

	public synchronized void registerObserver(Observer observer) {
		mObservers.add(observer);
	}

	public void handleReminder() {
		List<Observer> observers;
		synchronized (this) {
			observers = new ArrayList<Observer>(mObservers);
		}
		for (Observer observer : observers) {
			observer.onBackupReminder();
		}
	}
}
