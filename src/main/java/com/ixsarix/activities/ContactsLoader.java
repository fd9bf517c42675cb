package com.ixsarix.activities;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Reads the phone's contacts, one item a number, sorted by name.
 */
public class ContactsLoader {

	/** Hears a load of the contacts start and end, and the list change. */
	public interface ContactsObserver {
		void onLoadStarted();

		void onDataChanged();

		void onLoadFinished();
	}

	public static ArrayList<ContactItem> load(Context context) {
		ArrayList<ContactItem> items = new ArrayList<ContactItem>();
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					items.add(new ContactItem(c.getString(0), c.getString(1)));
				}
			} finally {
				c.close();
			}
		}
		return items;
	}
}
