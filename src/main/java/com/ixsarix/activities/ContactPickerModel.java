package com.ixsarix.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrivio.android.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The contact picker's contacts: all of them (getItems), loaded once in the background, and those
 * whose number holds the digits typed (getContacts). Observers hear on the main thread.
 */
public class ContactPickerModel {
	private final List<ContactsLoader.ContactsObserver> observers = new CopyOnWriteArrayList<ContactsLoader.ContactsObserver>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<ContactItem> items = new ArrayList<ContactItem>();
	private ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
	private String filter = "";
	private boolean loaded;

	public void initialize(Context context) {
		final Context appContext = context.getApplicationContext();
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ContactItem> loadedItems = ContactsLoader.load(appContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						items = loadedItems;
						loaded = true;
						filterByNumber(filter);
						for (ContactsLoader.ContactsObserver observer : observers) {
							observer.onLoadFinished();
						}
					}
				});
			}
		});
	}

	public void addObserver(ContactsLoader.ContactsObserver observer) {
		observers.add(observer);
	}

	public void removeObserver(ContactsLoader.ContactsObserver observer) {
		observers.remove(observer);
	}

	public boolean hasSavedContacts() {
		return loaded;
	}

	public ArrayList<ContactItem> getItems() {
		return items;
	}

	public ArrayList<ContactItem> getContacts() {
		return contacts;
	}

	/**
	 * Keeps the contacts whose number holds the digits of number (all of them when it has none).
	 * @return false when no contact matches
	 */
	public boolean filterByNumber(String number) {
		filter = number;
		String digits = PickContactActivity.digitsOnly(number).replace("+", "");
		ArrayList<ContactItem> matches = new ArrayList<ContactItem>();
		for (ContactItem item : items) {
			if (PickContactActivity.digitsOnly(item.getNumber()).contains(digits)) {
				matches.add(item);
			}
		}
		contacts = matches;
		for (ContactsLoader.ContactsObserver observer : observers) {
			observer.onDataChanged();
		}
		return !matches.isEmpty();
	}
}
